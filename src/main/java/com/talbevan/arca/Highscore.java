/*
 * Keeps a ten-place table of names and scores in descending order, stored as one record in the
 * "emxescore" record store. The constructor loads any saved record over blank entries, and
 * addScore changes only memory until save is called. Storage errors are swallowed, leaving the
 * arrays as they stand.
 */
package com.talbevan.arca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Highscore {

    private String[] names = new String[10];
    private int[] scores = new int[10];

    public Highscore() {
        for (int i = 0; i < 10; i++) {
            this.names[i] = "";
            this.scores[i] = 0;
        }
        // If no record exists, the blank entries remain; a read that fails partway leaves the
        // entries read so far.
        this.load();
    }

    /**
     * A name already on the table keeps one entry. A higher score raises it and moves it up past
     * every lower score; a lower or equal one changes nothing.
     */
    public final void addScore(String name, int score) {
        for (int i = 0; i < 10; i++) {
            if (this.names[i].equals(name)) {
                if (this.scores[i] < score) {
                    // Walking up from the old index, each lower entry drops one place, overwriting
                    // the old slot, so the name is moved rather than duplicated.
                    for (; i > 0 && this.scores[i - 1] < score; --i) {
                        this.scores[i] = this.scores[i - 1];
                        this.names[i] = this.names[i - 1];
                    }
                    this.scores[i] = score;
                    this.names[i] = name;
                }
                return;
            }
        }
        int slot;
        // Shifts lower scores down from the bottom until one at least as high is found, dropping
        // the old last entry. Example: 50,40,30,0.. with 35 stops at slot 2, moving 30 to index 3.
        for (slot = 10; slot > 0; --slot) {
            if (this.scores[slot - 1] >= score) {
                break;
            }
            if (slot < 10) {
                this.scores[slot] = this.scores[slot - 1];
                this.names[slot] = this.names[slot - 1];
            }
        }
        // slot stays 10 only when the score does not beat the last entry, and then nothing is
        // inserted. On a tie, the new entry goes below the existing one.
        if (slot != 10) {
            this.scores[slot] = score;
            this.names[slot] = name;
        }
    }

    public final void load() {
        try {
            RecordStore rs;
            // Passing true creates the store when missing; only the first enumerated record is
            // read.
            if ((rs = RecordStore.openRecordStore("emxescore", true)).getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                for (int i = 0; i != 10; ++i) {
                    this.names[i] = dis.readUTF();
                    this.scores[i] = dis.readInt();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void save() {
        try {
            // Deleting the whole store first leaves exactly one record after addRecord; a failure
            // here, such as no store yet, is ignored.
            RecordStore.deleteRecordStore("emxescore");
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("emxescore", true);
            ByteArrayOutputStream b = new ByteArrayOutputStream(50);
            DataOutputStream d = new DataOutputStream(b);
            for (int i = 0; i != 10; ++i) {
                d.writeUTF(this.names[i]);
                d.writeInt(this.scores[i]);
            }
            byte[] data = b.toByteArray();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final String describe() {
        String s = "Highscores:\n";

        int count = 0;
        for (int i = 0; i < 10; i++) {
            // A score of 0 marks an empty entry and is skipped, and count numbers the shown
            // entries from 1.
            if (this.scores[i] != 0) {
                ++count;
                s = s + " " + count + ". " + this.names[i] + " - " + this.scores[i] + "\n";
            }
        }
        if (count == 0) {
            s = s + " No highscores yet\n";
        }

        return s;
    }
}
