package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

public interface IVersion {
    /**
     * App versions that must update.
     */
    List<String> getBlacklist();
}
