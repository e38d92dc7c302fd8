/* Stand-in for the host's API (not shipped with this project): a tool entry that makes the host open one of the plug-in's decks. */
package com.valtarex.dsview.external.nmmapi.redirection;

public class DeckRedirection
{
    public DeckRedirection(String deckId)
    {
    }
}
