/*
 * Fabric mod entry point that exposes the shared logger under the mod id and only logs a greeting
 * on initialization.
 */
package miguel.economy;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiguelEconomy implements ModInitializer {
    public static final String MOD_ID = "migueleconomy";


    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);


    @Override
    public void onInitialize() {

		LOGGER.info("Hello Fabric world!");
	}
}
