// Stand-in for the Fyber SDK, which no registry here serves: why a request failed.
package com.fyber.requesters;

public final class RequestError {
    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
