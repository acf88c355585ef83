package com.cisana.melronia.entities;

import java.util.ArrayList;

/**
 * Lista di programmi TV
 */
public class ListaProgrammiTV extends ArrayList<ProgrammaTV> {
}
