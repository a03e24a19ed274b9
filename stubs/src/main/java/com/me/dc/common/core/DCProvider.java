// Stand-in for the host: the API providers controller classes are registered under, written from the module's calls.
package com.me.dc.common.core;

public enum DCProvider {
    DCAPI
}
