/*
 * Prints its result rather than asserting it, so it fails only when ProgramListLoaderTest.search
 * gives up because onLoaded never fired. ProgramsService is started first and stopped in finally,
 * which frees its port even when the search fails.
 */
package melronia.remote;

import com.cisana.melronia.AppController;
import com.cisana.melronia.entities.ListaProgrammiTV;
import com.cisana.melronia.entities.ProgrammaTV;

import melronia.stubs.ProgramsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's example: one search for -Dq and -Dtab against the programs service stand-in,
 * then the tab's programs, the one on air marked with *, and the server address.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchExample {

    @Test
    public void run() throws Exception {
        ProgramsService service = new ProgramsService(new File("stubs/programs.json"));
        service.start();
        try {
            String tab = System.getProperty("tab", "Rai");
            ProgramListLoader loader = new ProgramListLoader(AppController.getInstance(), false, false, false, false);
            // The same waiting helper as in the tests, so a reply that takes longer than about 5
            // seconds ends the run.
            ProgramListLoaderTest.search(loader, System.getProperty("q", ""), tab);

            if (loader.getError() != null) {
                System.out.println("Errore: " + loader.getError());
            }
            else {
                // Called with the tab's own name, this keeps only that group's programs from the
                // search just made.
                ListaProgrammiTV programs = ProgramListLoader.filterByChannel(tab);
                // The result is 0 also when nothing is on air, in which case the first line is
                // starred anyway.
                int current = ProgramListLoader.findCurrentProgramIndex(programs);
                for (int i = 0; i < programs.size(); i++) {
                    ProgrammaTV p = programs.get(i);
                    System.out.println((i == current ? "* " : "  ") + p.getChannelId() + "  " + p.getStartDate() + " " + p.getStartTime()
                            + " - " + p.getEndDate() + " " + p.getEndTime() + "  " + p.getName());
                }
            }
            // Printed whether or not the search failed.
            System.out.println("Server: " + RemoteConfigBiz.getServerUrl());
        }
        finally {
            service.stop();
        }
    }

}
