package com.solnorel.zianutilities.neoforge;

import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork;
import com.solnorel.zianutilities.neoforge.breeding.BreedingRuntime;
import com.solnorel.zianutilities.neoforge.equipment.ImportedEquipment;
import com.solnorel.zianutilities.neoforge.quests.CaptureMissionListener;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ArmorMaterial;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entry point the loader constructs: registers the equipment, the breeding payloads and the server listeners. */
@Mod("zianutilities")
public final class ZianUtilities {
    public ZianUtilities(IEventBus modBus) {
        DeferredRegister<ArmorMaterial> armorMaterials = DeferredRegister.create(BuiltInRegistries.ARMOR_MATERIAL, "zianutilities");
        DeferredRegister.Items items = DeferredRegister.createItems("zianutilities");
        ImportedEquipment.register(armorMaterials, items, new ArrayList<>());
        armorMaterials.register(modBus);
        items.register(modBus);
        modBus.addListener(BreedingNetwork::register);
        ItemPresentation.register();
        HybridPublicAccess.register();
        BreedingRuntime.install();
        CaptureMissionListener.install();
    }
}
