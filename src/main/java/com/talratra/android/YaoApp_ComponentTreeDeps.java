/*
 * Empty class with no members or behaviour of its own.
 */
package com.talratra.android;

public final class YaoApp_ComponentTreeDeps {
}
