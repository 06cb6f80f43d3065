/*
 * Holds one shared SoundPool, reached through the static inst that init or ensureInit sets and
 * release clears, and maps sound codenames to the sample ids SoundPool returns. Codenames are raw
 * resource names, grouped into SoundCollection lists so a whole set can be loaded or unloaded in
 * one call; building the instance loads every collection in ubiquitous. Callers such as
 * SoundEmitter.emit go through getInst().play, so init or ensureInit must run first, and after
 * release getInst returns null until one of them runs again.
 */
package com.jalledor.golfgamealpha.environment;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundManager {
    // SoundCollection(s) define named sets of sound codenames that can be loaded/unloaded together
    public static interface SoundCollection {
        public List<String> getSounds(); // codenames of the sounds in this collection (raw resource names)
    }

    public static class StaticSoundCollection implements SoundCollection {
        /**
         * Filled by each subclass constructor; getSounds returns this list itself, so later
         * changes to it show up in later load or unload calls.
         */
        protected List<String> soundCodenames;

        StaticSoundCollection() {
            this.soundCodenames = new ArrayList<String>();
        }

        @Override
        public List<String> getSounds() {
            return soundCodenames;
        }
    }

    public static class ClubSounds extends StaticSoundCollection {
        public static final String DRIVER = "driver";
        public static final String WOOD = "wood";
        public static final String IRON = "iron";
        public static final String CHIP = "chip";
        public static final String PUTTER = "putt";
        public static final String SAND_SHOT = "sand_shot";

        public ClubSounds() {
            super();

            soundCodenames.add(DRIVER);
            soundCodenames.add(WOOD);
            soundCodenames.add(IRON);
            soundCodenames.add(CHIP);
            soundCodenames.add(PUTTER);
            soundCodenames.add(SAND_SHOT);
        }
    }

    public static class ImpactSounds extends StaticSoundCollection {
        public static final String FAIRWAY = "hit_fairway";
        public static final String GREEN = "hit_green";
        public static final String ROUGH = "hit_rough";
        public static final String SAND = "hit_sand";
        public static final String WATER = "hit_water";
        /**
         * Shares the codename "putt" with ClubSounds.PUTTER, so both constants map to one sample:
         * loading ImpactSounds after ClubSounds finds "putt" already in soundMap and returns true
         * without loading it again.
         */
        public static final String ASPHALT = "putt";
        public static final String TREE_BRANCH = "hit_tree_branches";
        public static final String TREE_TRUNK = "hit_tree_trunk";
        public static final String FLAGSTICK = "hit_flagstick";
        public static final String IN_THE_HOLE = "ball_in_cup";
        public static final String OB = "ob_sound";

        public ImpactSounds() {
            super();

            soundCodenames.add(FAIRWAY);
            soundCodenames.add(GREEN);
            soundCodenames.add(ROUGH);
            soundCodenames.add(SAND);
            soundCodenames.add(WATER);
            soundCodenames.add(ASPHALT);
            soundCodenames.add(TREE_BRANCH);
            soundCodenames.add(TREE_TRUNK);
            soundCodenames.add(FLAGSTICK);
            soundCodenames.add(IN_THE_HOLE);
            soundCodenames.add(OB);
        }
    }

    public static class MiscSounds extends StaticSoundCollection {
        public static final String BUTTON_CLICK = "button_click";

        public MiscSounds() {
            super();

            soundCodenames.add(BUTTON_CLICK);
        }
    }

    public static class BirdSounds extends StaticSoundCollection {
        /**
         * Twenty-nine codenames, bird1 through bird29, which the constructor copies into the list
         * in this order.
         */
        public final static String[] BIRD_SOUNDS = new String[] {
                "bird1",
                "bird2",
                "bird3",
                "bird4",
                "bird5",
                "bird6",
                "bird7",
                "bird8",
                "bird9",
                "bird10",
                "bird11",
                "bird12",
                "bird13",
                "bird14",
                "bird15",
                "bird16",
                "bird17",
                "bird18",
                "bird19",
                "bird20",
                "bird21",
                "bird22",
                "bird23",
                "bird24",
                "bird25",
                "bird26",
                "bird27",
                "bird28",
                "bird29"
        };

        public BirdSounds() {
            super();

            for (int r = 0; r < BIRD_SOUNDS.length; r++) {
                soundCodenames.add(BIRD_SOUNDS[r]);
            }
        }
    }

    public static SoundCollection clubSounds = new ClubSounds();
    public static SoundCollection impactSounds = new ImpactSounds();
    public static SoundCollection miscSounds = new MiscSounds();

    /**
     * The constructor loads these; BirdSounds is not listed, so its samples load only when a
     * caller passes one to load.
     */
    public static SoundCollection ubiquitous[] = new SoundCollection[] {
        clubSounds,
        impactSounds,
        miscSounds
    };

    private static SoundManager inst;

    private Context ctxt;
    private SoundPool soundPool;
    /**
     * A key here means its load was requested, not that it has finished, because SoundPool loads
     * in the background and reports through the listener set in the constructor.
     */
    private Map<String, Integer> soundMap;

    private SoundManager(Context ctxt) {
        this.ctxt = ctxt;
        // API 21 and later build the pool with AudioAttributes for game sonification; older levels
        // use the constructor on the music stream. Both allow at most two streams playing at once.
        if(Build.VERSION.SDK_INT >= 21) {
            Tools.logD("using new builder class to instantiate SoundPool...");
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            this.soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(2)
                    .build();
        }
        else {
            Tools.logD("instantiating SoundPool the old way...");
            this.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        // Only logs each finished load with its status; no state changes here.
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Tools.logD("[FX] done loading sound sample " + sampleId + ", status = " + status);
            }
        });

        this.soundMap = new HashMap<String, Integer>();

        // load all sounds we declared 'ubiquitous'
        for (SoundCollection c : ubiquitous) {
            load(c);
        }
    }

    /**
     * Always builds a new instance and overwrites inst, reloading the ubiquitous sounds;
     * ensureInit builds one only when inst is null.
     */
    public static void init(Context ctxt) {
        SoundManager.inst = new SoundManager(ctxt);
    }

    public static void ensureInit(Context ctxt) {
        if(SoundManager.inst == null) {
            init(ctxt);
        }
    }

    public static SoundManager getInst() {
        return SoundManager.inst;
    }

    // loads the raw resource named by the codename; false if no such resource exists
    public boolean load(String codename) {
        if (soundMap.containsKey(codename)) {
            return true;
        }
        else {
            // A codename already in soundMap returns above; otherwise the name is looked up as a
            // raw resource of this app's package, where 0 means no match.
            int id = this.ctxt.getResources().getIdentifier(codename, "raw", this.ctxt.getPackageName());
            if (id == 0) {
                return false;
            }

            // The sample id returned here is what play and unload later hand back to the pool; 1
            // is the load priority.
            int resId = this.soundPool.load(ctxt, id, 1);
            soundMap.put(codename, resId);

            return true;
        }
    }

    /**
     * Returns true in both branches, including for a codename that was never loaded.
     */
    public boolean unload(String codename) {
        if (!soundMap.containsKey(codename)) {
            return true;
        }
        else {
            // remove returns the stored sample id, so the entry is gone once the pool frees it and
            // a later load reads the resource again.
            this.soundPool.unload(soundMap.remove(codename));
            return true;
        }
    }

    public void load(List<String> codenames) {
        for (String s : codenames) {
            // Logs each codename with whether its resource was found.
            Tools.logD("[FX] load " + s + ": " + load(s));
        }
    }

    public void load(SoundCollection col) {
        load(col.getSounds());
    }

    public void unload(List<String> codenames) {
        for (String s : codenames) {
            unload(s);
        }
    }

    public void unload(SoundCollection col) {
        unload(col.getSounds());
    }

    // returns the stream id from SoundPool.play (0 on failure)
    public int play(String codename, float volL, float volR, int priority, int loop, float rate) {
        // volL and volR go straight to SoundPool, which takes 0.0 to 1.0; SoundEmitter.emit passes
        // its distance volume times each pan factor.
        int result = soundPool.play(soundMap.get(codename), volL, volR, priority, loop, rate);
        Tools.logD("played sound '" + codename + ", result = " + result);
        return result;
    }

    public static void release() {
        if (SoundManager.inst == null) {
            return;
        }

        // Frees the pool, then clears inst so ensureInit builds a fresh manager; a second call
        // stops at the null check above.
        SoundManager.inst.soundPool.release();
        SoundManager.inst = null;
    }
}
