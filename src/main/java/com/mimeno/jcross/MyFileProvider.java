package com.mimeno.jcross;

import androidx.core.content.FileProvider;

/**
 * Declares no members; all behavior comes from FileProvider.
 */
public class MyFileProvider extends FileProvider {
}
