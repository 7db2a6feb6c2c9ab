package com.tencent.xinge.server;

import android.net.LocalServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's abstract local socket namespace: a Robolectric shadow of
 * LocalServerSocket that keeps the bound names; binding a bound name throws, close frees it.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<String> bound = new HashSet<String>();
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        synchronized (bound) {
            if (!bound.add(name)) {
                throw new IOException("Address already in use: " + name);
            }
        }
        this.name = name;
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (bound) {
            bound.remove(name);
        }
    }
}
