package com.pelriro;

/**
 * Receives the results of the catalog's background work: "catalog_download", "progreso" (one
 * cover saved), "magazine_download..." (an issue saved) and "remove_pdf" (an issue deleted).
 */
public interface CoversListener {

    void callback(String result);
}
