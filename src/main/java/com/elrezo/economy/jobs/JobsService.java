package com.elrezo.economy.jobs;

import com.elrezo.economy.Config;
import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.items.MoneyUtils;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static job logic: matches configured action rules, grants XP and pays level rewards.
 */
public final class JobsService {

    private JobsService() {}

    public static void ensurePlayerInitialized(ServerPlayer player) {
        if (!isEnabled()) {
            return;
        }
        JobDataManager.ensurePlayer(player.m_20148_());
    }

    public static void handleBlockBreak(ServerPlayer player, BlockState state) {
        if (!isEnabled() || state == null) {
            return;
        }
        String blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        // One break can earn MINER XP and, when the block is a mature crop, FARMER XP as well,
        // both matched on the same block id and block tags.
        long minerXp = resolveXp(JobType.MINER, JobActionType.BLOCK_BREAK, blockId,
                tagId -> state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId)));
        if (minerXp > 0L) {
            grantXp(player, JobType.MINER, minerXp);
        }

        if (isMatureCrop(state)) {
            long farmerXp = resolveXp(JobType.FARMER, JobActionType.CROP_HARVEST, blockId,
                    tagId -> state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId)));
            if (farmerXp > 0L) {
                grantXp(player, JobType.FARMER, farmerXp);
            }
        }
    }

    public static void handleEntityKill(ServerPlayer killer, Entity killed) {
        if (!isEnabled() || killer == null || killed == null) {
            return;
        }
        String entityId = BuiltInRegistries.f_256780_.m_7981_(killed.m_6095_()).toString();
        long xp = resolveXp(JobType.HUNTER, JobActionType.ENTITY_KILL, entityId,
                tagId -> killed.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, tagId)));
        if (xp > 0L) {
            grantXp(killer, JobType.HUNTER, xp);
        }
    }

    public static void handleVillagerTrade(ServerPlayer player, ItemStack resultStack) {
        if (!isEnabled() || player == null) {
            return;
        }
        long xp = resolveItemXp(JobType.TRADER, JobActionType.VILLAGER_TRADE, resultStack);
        if (xp > 0L) {
            grantXp(player, JobType.TRADER, xp);
        }
    }

    public static void handleTraderItemAction(ServerPlayer player, JobActionType actionType, ItemStack stack) {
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
     * Pays each level above the highest rewarded one, up to the new level, at most once. Levels
     * must be sorted by ascending level because the loop stops at the first level above newLevel.
     * Example: highest rewarded 2, new level 5, levels 1 to 6 pays 3, 4 and 5 and records 5.
     */
    private static void grantXp(ServerPlayer player, JobType jobType, long amount) {
        if (amount <= 0L) {
            return;
        }
        UUID playerId = player.m_20148_();
        long oldXp = JobDataManager.getTotalXp(playerId, jobType);
        long newXp = oldXp + amount;
        JobConfigManager.JobDefinition def = getDefinition(jobType);
        int oldLevel = levelForXp(def.levels(), oldXp);
        int newLevel = levelForXp(def.levels(), newXp);
        int highestRewarded = JobDataManager.getHighestRewardedLevel(playerId, jobType);
        int updatedRewarded = highestRewarded;
        long totalReward = 0L;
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
                // Money is added before progress is saved.
                MoneyUtils.addMoney(player, level.rewardMoney());
            }
        }
        JobDataManager.setProgress(playerId, jobType, newXp, updatedRewarded);

        // The messages only appear on a level change, while rewards for levels still below the new
        // level can be paid without one.
        if (newLevel > oldLevel) {
            player.m_213846_(ChatPrefix.jobs()
                .m_7220_(Component.m_237113_(jobType.displayName()).m_130940_(net.minecraft.ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" reached level " + newLevel + "!").m_130940_(net.minecraft.ChatFormatting.GREEN)));
            if (totalReward > 0L) {
                player.m_213846_(ChatPrefix.jobs()
                    .m_7220_(Component.m_237113_("Reward: ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("$" + totalReward).m_130940_(net.minecraft.ChatFormatting.GOLD)));
            }
        }
    }

    /**
     * A null or empty stack matches no exact or tag rule but can still match a "*" rule.
     */
    private static long resolveItemXp(JobType jobType, JobActionType actionType, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return resolveXp(jobType, actionType, "", tagId -> false);
        }
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        return resolveXp(jobType, actionType, itemId,
                tagId -> stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tagId)));
    }

    /**
     * The first rule for the action in config order wins, so an earlier "*" shadows later rules. A
     * "#" target is a tag id and any other target is compared as an id, ignoring case. Returns 0
     * when no rule matches.
     */
    private static long resolveXp(JobType jobType, JobActionType actionType, String exactTargetId, java.util.function.Predicate<ResourceLocation> tagMatcher) {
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
                ResourceLocation tagId = parseId(target.substring(1));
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
     * An unparsable tag id gives null, so that rule is skipped instead of throwing.
     */
    private static ResourceLocation parseId(String value) {
        try {
            return new ResourceLocation(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Thresholds must be ascending. Returns the level of the last entry reached, or 1 if none.
     * Example: levels 1, 2 and 3 at 0, 100 and 250 XP give level 2 for 120 XP.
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

    private static boolean isMatureCrop(BlockState state) {
        if (state.m_60734_() instanceof CropBlock cropBlock) {
            return cropBlock.m_52307_(state);
        }
        // Nether wart and sweet berry bushes count as mature when the read state value is 3 or
        // more.
        if (state.m_60734_() instanceof NetherWartBlock) {
            return state.m_61143_(NetherWartBlock.f_54967_) >= 3;
        }
        if (state.m_60734_() instanceof SweetBerryBushBlock) {
            return state.m_61143_(SweetBerryBushBlock.f_57244_) >= 3;
        }
        return false;
    }

    private static boolean isEnabled() {
        return Config.ENABLE_JOBS.get();
    }
}
