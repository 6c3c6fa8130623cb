package com.ixtefen.sdkunity;

// Empty marker class.
public final class Marker {
}
