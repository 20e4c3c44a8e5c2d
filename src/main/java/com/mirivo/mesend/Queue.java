/*
 * A plain record passed between MainViewModel and its callers. InsertItem fills in id, and ts is
 * stored in the table as milliseconds.
 */
package com.mirivo.mesend;

import java.util.Date;

/**
 * One queued punch: the event, its password, the card, the control code and the punch time, with
 * the server's status and reply once it has been sent (stat 0 means still waiting).
 */
public class Queue {
    long id;
    int gid;
    String pwd;
    String chip;
    String chk;
    Date ts;
    int stat;
    String res;
}
