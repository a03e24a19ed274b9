// Stand-in for the host: the base of a dashboard count-card producer, which the host asks for a card's counts; written from the module's calls.
package com.me.ems.framework.common.core.handler;

import java.util.Properties;

import org.json.simple.JSONArray;

public abstract class CardCountDataProvider {

    /** The counts of the named card, in the order the card shows them. */
    public abstract JSONArray getCountDataArray(String cardName, Properties graphProperties);
}
