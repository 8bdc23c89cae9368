/*
 * Holds the library's version string as a public constant.
 */
package com.alibaba.zk.zul.acebox;

public class Version {
    public static final String UID = "0.0.1-SNAPSHOT"; //$NON-NLS-1$

}
