package com.meldelix.gson;

final class VersionConstants {
    /**
     * The private constructor blocks instantiation; the class only holds static constants.
     */
    private VersionConstants() {
        // everything is static, and should never be constructed
    }

    static final double IGNORE_VERSIONS = -1.0D;
}
