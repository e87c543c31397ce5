/*
 * Builds a LoaderView from a type code given as an int or a string; both overloads return a new
 * Worm for every code, known or unknown.
 */
package com.zalbetia.register.util;

import com.zalbetia.register.type.LoaderView;
import com.zalbetia.register.type.Worm;

public class LoaderGenerator {
    public static LoaderView generateLoaderView(int type) {
        switch (type) {


            case 0:
                return new Worm();
            default:
                return new Worm();
        }
    }

    public static LoaderView generateLoaderView(String type) {
        // A null string throws NullPointerException at this switch before any case is tried.
        switch (type) {

            case "Worm":
                return new Worm();

            default:
                return new Worm();
        }
    }
}
