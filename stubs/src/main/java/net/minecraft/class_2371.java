// Stand-in for Minecraft's DefaultedList (intermediary class_2371): the list a menu keeps its slots in.
package net.minecraft;

import java.util.ArrayList;

public class class_2371<E> extends ArrayList<E> {}
