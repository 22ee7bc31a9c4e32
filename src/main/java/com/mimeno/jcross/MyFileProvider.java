package com.mimeno.jcross;

import unnamed.BaseFileProvider;

/**
 * Declares no members; all behavior comes from BaseFileProvider.
 */
public class MyFileProvider extends BaseFileProvider {
}
