// Stand-in for a class of an outside view-walking library (not served): the states of a walked view.
package com.iab.omid.library.fluctjp.walking;

public enum c_2 {
    PARENT_VIEW,
    OBSTRUCTION_VIEW,
    UNDERLYING_VIEW
}
