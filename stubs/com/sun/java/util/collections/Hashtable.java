/*
 * Stand-in for the JDK 1.1 collections backport, which no registry serves: hands on to
 * java.util.Hashtable.
 */
package com.sun.java.util.collections;

public class Hashtable extends java.util.Hashtable
{
}
