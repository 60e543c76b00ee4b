/*
 * Turns game actions into job XP and money rewards. Each handler builds a string id for the block,
 * entity or item and a tag test for it. resolveXp then picks the XP from the job's configured
 * action rules, and grantXp adds it to the stored total, pays money for each newly reached level
 * and notifies the player on level-up. Definitions come from JobConfigManager and per-player
 * totals and rewarded levels from JobDataManager on every call, with nothing cached here, so
 * config changes apply on the next action.
 */
package com.elrezo.economy.jobs;

import com.elrezo.economy.Config;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.chat.ChatPrefix;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2302;
import net.minecraft.class_2421;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3830;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class JobsService {

    private JobsService() {}

    /**
     * Creates or keeps the JobDataManager record for the player's UUID; skipped entirely while
     * jobs are disabled.
     */
    public static void ensurePlayerInitialized(class_3222 player) {
        if (!isEnabled()) {
            return;
        }
        JobDataManager.ensurePlayer(player.method_5667());
    }

    public static void handleBlockBreak(class_3222 player, class_2680 state) {
        if (!isEnabled() || state == null) {
            return;
        }
        // The registry id string serves exact-id rules, while the lambda lets tag rules test the
        // block state against a block tag built from the rule's id.
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        long minerXp = resolveXp(JobType.MINER, JobActionType.BLOCK_BREAK, blockId,
                tagId -> state.method_26164(class_6862.method_40092(class_7924.field_41254, tagId)));
        if (minerXp > 0L) {
            grantXp(player, JobType.MINER, minerXp);
        }

        // The crop check is separate from the miner check, so one break of a mature crop can grant
        // both MINER and FARMER XP when both jobs have a matching rule.
        if (isMatureCrop(state)) {
            long farmerXp = resolveXp(JobType.FARMER, JobActionType.CROP_HARVEST, blockId,
                    tagId -> state.method_26164(class_6862.method_40092(class_7924.field_41254, tagId)));
            if (farmerXp > 0L) {
                grantXp(player, JobType.FARMER, farmerXp);
            }
        }
    }

    public static void handleEntityKill(class_3222 killer, class_1297 killed) {
        if (!isEnabled() || killer == null || killed == null) {
            return;
        }
        // Exact rules compare against the entity type's registry id, and tag rules test the entity
        // type against an entity-type tag.
        String entityId = class_7923.field_41177.method_10221(killed.method_5864()).toString();
        long xp = resolveXp(JobType.HUNTER, JobActionType.ENTITY_KILL, entityId,
                tagId -> killed.method_5864().method_20210(class_6862.method_40092(class_7924.field_41266, tagId)));
        if (xp > 0L) {
            grantXp(killer, JobType.HUNTER, xp);
        }
    }

    public static void handleVillagerTrade(class_3222 player, class_1799 resultStack) {
        if (!isEnabled() || player == null) {
            return;
        }
        // A null or empty result stack is handled inside resolveItemXp, so only the player needs a
        // null check here.
        long xp = resolveItemXp(JobType.TRADER, JobActionType.VILLAGER_TRADE, resultStack);
        if (xp > 0L) {
            grantXp(player, JobType.TRADER, xp);
        }
    }

    /**
     * The caller chooses the action type, but the XP always goes to the TRADER job.
     */
    public static void handleTraderItemAction(class_3222 player, JobActionType actionType, class_1799 stack) {
        if (!isEnabled() || player == null || actionType == null) {
            return;
        }
        long xp = resolveItemXp(JobType.TRADER, actionType, stack);
        if (xp > 0L) {
            grantXp(player, JobType.TRADER, xp);
        }
    }

    public static long getTotalXp(UUID playerId, JobType jobType) {
        return JobDataManager.getTotalXp(playerId, jobType);
    }

    public static int getCurrentLevel(UUID playerId, JobType jobType) {
        // The level is recomputed from total XP on every call rather than stored, so it follows
        // the current level table.
        long xp = JobDataManager.getTotalXp(playerId, jobType);
        return levelForXp(getDefinition(jobType).levels(), xp);
    }

    public static JobConfigManager.JobDefinition getDefinition(JobType jobType) {
        return JobConfigManager.getDefinition(jobType);
    }

    public static int pageCapacity() {
        return 29;
    }

    /**
     * Pays rewards by the highest level already rewarded rather than by the old level, so levels
     * reached but never paid are paid now even without a level change, and then no chat message is
     * sent. XP and the rewarded level are written back together through setProgress.
     */
    private static void grantXp(class_3222 player, JobType jobType, long amount) {
        if (amount <= 0L) {
            return;
        }
        UUID playerId = player.method_5667();
        long oldXp = JobDataManager.getTotalXp(playerId, jobType);
        long newXp = oldXp + amount;
        JobConfigManager.JobDefinition def = getDefinition(jobType);
        int oldLevel = levelForXp(def.levels(), oldXp);
        int newLevel = levelForXp(def.levels(), newXp);
        int highestRewarded = JobDataManager.getHighestRewardedLevel(playerId, jobType);
        int updatedRewarded = highestRewarded;
        long totalReward = 0L;
        // Assumes levels are ordered by level number: already-paid levels are skipped and the loop
        // stops at the first level above newLevel. Example: highestRewarded 1 and newLevel 3 pay
        // levels 2 and 3 as separate deposits and leave updatedRewarded at 3.
        for (JobConfigManager.LevelEntry level : def.levels()) {
            if (level.level() <= highestRewarded) {
                continue;
            }
            if (level.level() > newLevel) {
                break;
            }
            updatedRewarded = Math.max(updatedRewarded, level.level());
            if (level.rewardMoney() > 0L) {
                totalReward += level.rewardMoney();
                MiguelEconomy.getEconomyService().deposit(playerId, player.method_5477().getString(), level.rewardMoney());
            }
        }
        JobDataManager.setProgress(playerId, jobType, newXp, updatedRewarded);

        // The level-up message shows only the final level, so jumping from 1 to 3 sends one
        // message naming level 3, plus one reward line with the summed money.
        if (newLevel > oldLevel) {
            player.method_64398(ChatPrefix.jobs()
                .method_10852(class_2561.method_43470(jobType.displayName()).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" reached level " + newLevel + "!").method_27692(class_124.field_1060)));
            if (totalReward > 0L) {
                player.method_64398(ChatPrefix.jobs()
                    .method_10852(class_2561.method_43470("Reward: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470("$" + totalReward).method_27692(class_124.field_1065)));
            }
        }
    }

    private static long resolveItemXp(JobType jobType, JobActionType actionType, class_1799 stack) {
        // With no item the id is empty and the tag test always fails, so no tag rule can match.
        if (stack == null || stack.method_7960()) {
            return resolveXp(jobType, actionType, "", tagId -> false);
        }
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return resolveXp(jobType, actionType, itemId,
                tagId -> stack.method_31573(class_6862.method_40092(class_7924.field_41197, tagId)));
    }

    /**
     * Scans rules in list order and returns the XP of the first rule for this action type that
     * matches, or 0 when none does. A "*" target matches anything, a "#" target is a tag test, and
     * any other target is an exact id compared without case. Example: rules [#minecraft:logs → 5,
     * * → 1] give 5 for a block in that tag and 1 for any other block.
     */
    private static long resolveXp(JobType jobType, JobActionType actionType, String exactTargetId, java.util.function.Predicate<class_2960> tagMatcher) {
        JobConfigManager.JobDefinition definition = getDefinition(jobType);
        String normalizedId = exactTargetId == null ? "" : exactTargetId.toLowerCase();
        for (JobConfigManager.ActionRule rule : definition.actions()) {
            if (rule.actionType() != actionType) {
                continue;
            }
            String target = rule.target();
            if ("*".equals(target)) {
                return rule.xp();
            }
            if (target.startsWith("#")) {
                // A tag id that fails to parse yields null and the rule is skipped instead of
                // throwing.
                class_2960 tagId = parseId(target.substring(1));
                if (tagId != null && tagMatcher.test(tagId)) {
                    return rule.xp();
                }
                continue;
            }
            if (target.equalsIgnoreCase(normalizedId)) {
                return rule.xp();
            }
        }
        return 0L;
    }

    /**
     * Any exception from method_60654 is turned into null, which callers treat as no match.
     */
    private static class_2960 parseId(String value) {
        try {
            return class_2960.method_60654(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the level of the last entry whose xpRequired is reached, stopping at the first
     * unreached one, so entries must be in ascending xpRequired. An empty list or XP below the
     * first entry gives 1. Example: entries (1,0),(2,100),(3,250) with 180 XP give level 2.
     */
    private static int levelForXp(List<JobConfigManager.LevelEntry> levels, long totalXp) {
        int level = 1;
        for (JobConfigManager.LevelEntry entry : levels) {
            if (totalXp < entry.xpRequired()) {
                break;
            }
            level = entry.level();
        }
        return level;
    }

    /**
     * class_2302 blocks report maturity through their own method_9825; the other two block types
     * compare a state property against 3.
     */
    private static boolean isMatureCrop(class_2680 state) {
        if (state.method_26204() instanceof class_2302 cropBlock) {
            return cropBlock.method_9825(state);
        }
        if (state.method_26204() instanceof class_2421) {
            return state.method_11654(class_2421.field_11306) >= 3;
        }
        if (state.method_26204() instanceof class_3830) {
            return state.method_11654(class_3830.field_17000) >= 3;
        }
        return false;
    }

    private static boolean isEnabled() {
        return Config.ENABLE_JOBS.get();
    }
}
