/*
 * Holds one screen's catalog state: other code sets the magazine list and the category names, and
 * updates the two public counters of covers expected and covers saved. Nothing here reads the
 * context or the finished flag.
 */
package com.pelriro;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the catalog of one screen: the magazines, the categories and the count of covers saved.
 */
public class ManagerMagazines {

    /**
     * Starts as an empty list, not null, so getCatalog before any setCatalog gives an empty
     * catalog.
     */
    private ArrayList<Magazine> catalog = new ArrayList<Magazine>();
    private String[] categories;
    private boolean catalogFinished = false;

    /**
     * Public counters that callers change directly; nothing in this class keeps
     * portadas_descargadas at or below total_portadas.
     */
    public int total_portadas = 0;
    public int portadas_descargadas = 0;

    public ManagerMagazines(Context context) {
    }

    public ArrayList<Magazine> getCatalog() {
        return catalog;
    }

    public void setCatalog(ArrayList<Magazine> catalog) {
        this.catalog = catalog;
    }

    public void setCatalogFinished(boolean catalogFinished) {
        this.catalogFinished = catalogFinished;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }
}
