package com.renvalor.zwebkit.javascriptinterfaces;

/**
 * An empty class whose instances have no members to call.
 */
public class TestSecondDebugJavascriptInterface {
}
