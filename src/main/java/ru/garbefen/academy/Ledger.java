/*
 * Holds one profile's daily counters and turns them into a game-time balance. credit adds study
 * time by subject, roll clears the counters when the day changes, and spend draws down the balance
 * and records what it granted.
 */
package ru.garbefen.academy;

/**
 * One profile's account for one day, in milliseconds: study time per subject, the daily goals, the
 * parent's gift (bonus) and the game time already spent.
 */
public final class Ledger {
    public long day;
    public long ru;
    public long en;
    public long other;
    public long spent;
    public long bonus;
    public long ruGoal;
    public long enGoal;

    public Ledger(long day) {
        this.day = day;
    }

    /**
     * Starts a new day when the ledger belongs to an earlier one; the goals stay.
     */
    public boolean roll(long today) {
        if (day == today) return false;
        day = today;
        ru = en = other = spent = bonus = 0;
        return true;
    }

    public void credit(String subject, long delta) {
        switch (subject) {
            case "ru": ru += delta; break;
            case "en": en += delta; break;
            case "other": other += delta; break;
            // An unknown subject is ignored without error.
            default: break;
        }
    }

    public boolean unlocked() {
        return ru >= ruGoal && en >= enGoal;
    }

    /**
     * Once both goals are met, all of the day's study is game time; the gift counts either way.
     */
    public long balance() {
        long earned = unlocked() ? ru + en + other : 0;
        // Clamped at zero, so spending recorded earlier never shows as a negative balance. With
        // both goals met, ru 5, en 5, other 0, bonus 1 and 8 spent give 3.
        return Math.max(0, earned + bonus - spent);
    }

    /**
     * Grants as much of the request as the balance holds and records it as spent.
     */
    public long spend(long requested) {
        // A negative request is granted as zero, so spent never decreases.
        long granted = Math.max(0, Math.min(requested, balance()));
        spent += granted;
        return granted;
    }
}
