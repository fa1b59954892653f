/*
 * Extends the AndroidX FileProvider unchanged, giving this package its own provider class.
 */
package com.allefen.lib.util;

public class FileProvider extends androidx.core.content.FileProvider {}
