/*
 * Declares no fields or methods, so instances carry no state or behaviour.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

public class JavascriptInterfacesChecker {
}
