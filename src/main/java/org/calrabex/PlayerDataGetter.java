/*
 * Builds a JSON text snapshot of a player for Main's /ai prompt: name, world, rounded coordinates,
 * health, food, level and experience, occupied inventory slots, active potion effects, game mode
 * and operator status. buildPlayerJson fills one JsonObject, takes the inventory array from
 * getPlayerInventoryAsJson, and turns the result into a string with Gson. Both methods are static
 * and keep no state between calls.
 */
package org.calrabex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

public class PlayerDataGetter extends JavaPlugin {
    public static String buildPlayerJson(Player player) {
        Gson gson = new Gson();
        JsonObject json = new JsonObject();
        json.addProperty("name", player.getName());
        json.addProperty("world", player.getWorld().getName());
        // Coordinates are stored as strings with three decimals; for example, 12.34567 becomes
        // "12.346". String.format uses the default locale, so the decimal separator can be a
        // comma.
        json.addProperty("x", String.format("%.3f", player.getLocation().getX()));
        json.addProperty("y", String.format("%.3f", player.getLocation().getY()));
        json.addProperty("z", String.format("%.3f", player.getLocation().getZ()));
        json.addProperty("health", player.getHealth());
        json.addProperty("maxHealth", player.getMaxHealth());
        json.addProperty("foodLevel", player.getFoodLevel());
        json.addProperty("level", player.getLevel());
        json.addProperty("exp", player.getExp());

        // Инвентарь (только непустые слоты)
        json.add("inventory", getPlayerInventoryAsJson(player));

        // Эффекты зелий
        JsonObject effects = new JsonObject();
        // Effects are keyed by effect type name, and each holds its amplifier and remaining
        // duration in ticks.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            JsonObject effectDetails = new JsonObject();
            effectDetails.addProperty("amplifier", effect.getAmplifier());
            effectDetails.addProperty("duration", effect.getDuration());
            effects.add(effect.getType().getName(), effectDetails);
        }
        json.add("activePotionEffects", effects);

        // Другие параметры
        json.addProperty("gameMode", player.getGameMode().name());
        json.addProperty("isOp", player.isOp());

        // Gson writes the object as compact single-line JSON text.
        return gson.toJson(json);
    }

    public static JsonArray getPlayerInventoryAsJson(Player player) {
        JsonArray inventoryArray = new JsonArray();
        ItemStack[] contents = player.getInventory().getContents();
        // The slot number is the index in the contents array, so it stays correct even though
        // empty slots are skipped.
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Null and air stacks are skipped, so only occupied slots appear.
            if (item == null || item.getType() == Material.AIR) continue; // Пропускаем пустые слоты

            JsonObject itemJson = new JsonObject();
            itemJson.addProperty("slot", i);
            itemJson.addProperty("type", item.getType().toString());
            itemJson.addProperty("amount", item.getAmount());

            // Дополнительно: название, чары и т.д.
            ItemMeta meta = item.getItemMeta();
            // Добавляем прочность, если есть
            if (meta instanceof Damageable damageable) {
                JsonObject durabilityJson = new JsonObject();
                durabilityJson.addProperty("damage", damageable.getDamage());
                durabilityJson.addProperty("max", item.getType().getMaxDurability());
                itemJson.add("durability", durabilityJson);
            }

            if (meta != null && meta.hasDisplayName()) {
                itemJson.addProperty("displayName", meta.getDisplayName());
            }
            if (meta != null && meta.hasEnchants()) {
                JsonObject enchantsJson = new JsonObject();
                for (Map.Entry<Enchantment, Integer> enchant : meta.getEnchants().entrySet()) {
                    // Each enchantment is keyed by the plain part of its namespaced key, for
                    // example "sharpness" for minecraft:sharpness, with its level as the value.
                    enchantsJson.addProperty(enchant.getKey().getKey().getKey(), enchant.getValue());
                }
                itemJson.add("enchants", enchantsJson);
            }

            inventoryArray.add(itemJson);
        }
        return inventoryArray;
    }
}
