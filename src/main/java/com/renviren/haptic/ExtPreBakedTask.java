package com.renviren.haptic;

class ExtPreBakedTask implements Runnable {
    final FFHapticUtils utils;
    final int effectId;
    final int strength;
    ExtPreBakedTask(FFHapticUtils utils, int effectId, int strength) {
        this.utils = utils;
        this.effectId = effectId;
        this.strength = strength;
    }

    @Override
    public void run() {
        FFEffect.play(utils, "createExtPreBaked", new Class[]{int.class, int.class}, effectId, strength);
    }
}
