package com.elrezo.economy.jobs;

/**
 * The four jobs. The id is the key in jobs.json, jobs_data.json and the progress menu's opening
 * data, so it stays within 16 characters.
 */
public enum JobType {
    MINER("miner", "Miner"),
    HUNTER("hunter", "Hunter"),
    FARMER("farmer", "Farmer"),
    TRADER("trader", "Trader");

    private final String id;
    private final String displayName;

    JobType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * @return the job with this id, or null for null or an unknown id
     */
    public static JobType fromId(String id) {
        for (JobType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
