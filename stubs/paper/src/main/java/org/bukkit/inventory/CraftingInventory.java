// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package org.bukkit.inventory;

public interface CraftingInventory {
    ItemStack getResult();

    void setResult(ItemStack result);

    ItemStack[] getMatrix();
}
