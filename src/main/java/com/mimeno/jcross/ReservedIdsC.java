package com.mimeno.jcross;

public abstract class ReservedIdsC {
}
