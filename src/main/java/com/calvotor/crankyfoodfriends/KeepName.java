/*
 * Memberless marker annotation, kept in class files but not at run time.
 */
package com.calvotor.crankyfoodfriends;

public @interface KeepName {}
