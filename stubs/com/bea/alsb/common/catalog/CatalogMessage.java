// Stand-in for Oracle Service Bus' com.bea.alsb.common.catalog.CatalogMessage: a message of OSB's
// message catalog, here just its text.
package com.bea.alsb.common.catalog;

public class CatalogMessage {

    private final String text;

    public CatalogMessage(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
