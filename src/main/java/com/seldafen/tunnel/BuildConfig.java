package com.seldafen.tunnel;

public final class BuildConfig {
    public static final boolean COLLATERAL_ENTRIES = true;
    public static final boolean DEBUG = false;
    public static final String EDITION = "direct";
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.seldafen.tunnel";
    public static final String MESH_ISSUER_PK = "AAFE6hmvrc1E/Z4CmagxfU+IxxbGDLwZoLYznsaM2+k=";
    public static final String MESH_SYNC_URL = "wss://sync.mesh.example/v1/socket";
}
