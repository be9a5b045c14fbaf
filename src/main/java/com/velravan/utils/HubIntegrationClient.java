package com.velravan.utils;

// Skeleton (signatures only): issue 8 writes the bodies.
public class HubIntegrationClient {
    private static final HubIntegrationClient instance = new HubIntegrationClient();

    public static HubIntegrationClient getInstance() {
        return instance;
    }

    public String getSavedUID() {
        return "";
    }

    public void updateTokens() {
    }

    public void setShouldUpdateToken() {
    }

    public boolean isShouldUpdateToken() {
        return false;
    }
}
