package com.king.facebook.eventdata;

/** The current token's data access expired; reauthorisation starts. */
public class DataAccessExpiredData {
}
