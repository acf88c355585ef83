/*
 * Mutable record for one broadcast, filled field by field through setters by the code that parses
 * the programs response, and read back by screens and by tests. Start and end are kept as separate
 * date and time strings rather than as parsed dates, so any code that compares times must parse
 * them itself. Several fields have only a setter.
 */
package com.cisana.melronia.entities;

/**
 * Programma TV
 */
public class ProgrammaTV {

    /**
     * Matches the id column of ChannelDb; the loader tests expect records whose channel is missing
     * from that table, or is hidden there, to be dropped.
     */
    private int channelId;
    private String name;
    /**
     * The tests expect "HH:mm" after loading, even when the server sent seconds, as in "20:00:00".
     */
    private String startTime;
    /**
     * "yyyy-MM-dd"; findCurrentProgramIndex in the tests reads it together with startTime, endDate
     * and endTime.
     */
    private String startDate;
    private String endTime;
    private String endDate;
    private String description;
    /**
     * Stays null when the record has no genre; the loader tests check both that case and the case
     * where a value is present.
     */
    private String genre;
    private String macroGenre;
    private String webLink;
    private String imageLink;
    private char semaphore;
    private int episodeId;
    private int episodeCount;
    private String mymoviesLink;
    private float rating;
    /**
     * The tests expect null after loading when the record sends the text "NULL".
     */
    private String season;
    private String episode;
    private int year;
    private String country;
    private String director;
    private String cast;
    private String trailerLink;
    private String posterLink;
    /**
     * If the setter is never called, this is 0. After loading, the tests expect -1 when the value
     * is missing, the text "null" or an empty string, which keeps 0 free as a real rating.
     */
    private float imdbRating;
    private String imdbKey;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setMacroGenre(String macroGenre) {
        this.macroGenre = macroGenre;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public char getSemaphore() {
        return semaphore;
    }

    public void setSemaphore(char semaphore) {
        this.semaphore = semaphore;
    }

    public void setEpisodeId(int episodeId) {
        this.episodeId = episodeId;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public void setMymoviesLink(String mymoviesLink) {
        this.mymoviesLink = mymoviesLink;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public void setTrailerLink(String trailerLink) {
        this.trailerLink = trailerLink;
    }

    public void setPosterLink(String posterLink) {
        this.posterLink = posterLink;
    }

    public float getImdbRating() {
        return imdbRating;
    }

    public void setImdbRating(float imdbRating) {
        this.imdbRating = imdbRating;
    }

    public void setImdbKey(String imdbKey) {
        this.imdbKey = imdbKey;
    }

}
