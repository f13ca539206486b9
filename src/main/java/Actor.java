import javax.microedition.lcdui.Graphics;

/**
 * A car on the track: the player (kind 0), the opponent shown for the field (kind 1, the canvas's
 * cursor), the rival (kind 2), the police guard (kind 3), traffic (kind 4) and the car chased in
 * mode 7 (kind 6, the canvas's marker).
 *
 * Units: a segment is 1024 long; segmentPos runs 0..1023 within it, lateral is the sideways
 * offset from the road centre in the same units (positive to the right). Speeds are metres per
 * second in 12-bit fixed point, as the /6 record stores them ((km/h << 12) * 10 / 36); a car
 * covers 64 units per metre, so one update moves it speed * dt >> 18 units, dt being in 4096ths of
 * a second. Angles use the 2048-step circle of GameUtil.sinTable.
 */
final class Actor {

    /** Gear the player is in, 1 up to gearSpeeds.length - 1. */
    static int currentGear = 1;
    /** Time left of the player's slide, in 4096ths of a second; the canvas's gauge trails it. */
    static int slide;
    /** Field opponent the kind-1 car stands for, or -1. */
    static int followIndex = -1;
    /** 1 while field opponents close up on a player far ahead or behind. */
    static int aiMode;
    static int collisionCount;
    /** Kind of the car the player touched last, or -1. */
    static int lastHitIndex = -1;
    /** Cars the player has rammed from behind this race. */
    static int hitCount;
    /** Boosts the player has fired this race. */
    static int boostCount;
    /** Extra scale of the drawn cars, 4096 = 1.0. */
    static int scaleX = 4096;
    static int scaleY = 4096;
    /** Per field opponent: [0] speed bonus now, [1] the race's base bonus, in percent. */
    static int[][] aiSpeeds = new int[7][2];
    /** Per field opponent: [0] hits still needed to stop it, [1] hits it takes (mode 4). */
    static int[][] hitsLeft = new int[7][2];
    /** Per field opponent: [0] distance from the start line, [1] lateral; allocated by the race loader. */
    static int[][] anchors;
    /** The six per-car tables of the player's /6 record (3 bytes per entry). */
    static byte[][] sharedData;
    /** Caches the race loader releases at the end of a race. */
    static Object vertexBuffer, normalBuffer, colorBuffer, depthBuffer, indexBuffer, textureCache, paletteCache, collisionTable;
    static Object[] modelCache;
    /** Player's car, the guard, sparks, smoke and the fitted parts. */
    static Sprite bodySprite, guardSprite, effectSprite, extraSprite, partSprite;

    /** Length within which two cars touch, and the default half width of a car (traffic, drawn
     * no wider than the starter car, whose record gives 40). */
    private static final int CAR_LENGTH = 400;
    private static final int CAR_WIDTH = 40;

    int kind;
    /** Kind 1: the field opponent shown; kind 4: colour; mode 4 target is variant 0. */
    int variant;
    /** 2 while the player's boost burns, otherwise 1. */
    int level = 1;
    boolean active;
    /** Kind 0 only: no parts fitted, so no part sprite is drawn. */
    boolean isSimple;
    int variantCount;
    int lap;
    int prevLap;
    int segment;
    int segmentPos;
    int lateral;
    /** Height above the road while airborne. */
    int height;
    int speed;
    int topSpeed;
    int lastSpeed;
    /** -1, 0 or 1 as the car turns left, goes straight or turns right. */
    int steer;
    /** 0 racing, 1 crashed, 2 chasing followTarget, 3 stalled, -1 finished. */
    int state;
    /** Screen position of the car's base, set by draw. */
    int x;
    int y;
    /** Field opponents ahead of the player, not counting the one this car stands for. */
    int rank;
    /** The player's medal place, kept when the race ends. */
    int place;
    /** Segments driven since the car was placed. */
    int elapsed;
    /** 1 fast, 2 boosting, 3 boosting past the top speed; the canvas draws speed lines above 1. */
    int effectLevel;
    /** Camera setting the race screen eases to. */
    int cameraView;
    boolean invulnerable;
    boolean sliding;
    boolean spinning;
    int spinTime;
    /** Mass in 12-bit fixed point; heavier cars push lighter ones. */
    int size;
    int energy;
    /** [0] top speed, [1] top speed while boosting, [2] top speed off the road, [3] crash speed. */
    int[] limits = new int[4];
    /** Speeds where the gears change, gearSpeeds[0] = 0. */
    int[] gearSpeeds;
    /** /6 record: [0] grip, [1] extra braking (both /4096), [2] energy, [4] acceleration in 0.1 m/s2,
     * [5] off-road slowdown in 0.1 m/s2, [6] half width, [9] steering in units per second,
     * [10] and [11] part sprite groups. */
    short[] stats = new short[12];

    private Actor followTarget;
    private int countdown;
    private int timer;
    /** Lateral position the car steers for (the player's only while changing lanes in mode 2). */
    private int aim;
    private boolean changingLane;
    private int verticalSpeed;
    private int boostTime;
    private int invulnerableTime;
    private int sparkTime;
    private boolean ahead;
    private boolean touching;
    private boolean placed = true;
    private boolean offRoad;
    private boolean atWall;

    Actor(int kind) {
        this.kind = kind;
        if (kind == 0) {
            // No part fitted in slots 1 to 7 of the chosen car means there is nothing to draw on it.
            byte[] loadout = GameCanvas.carLoadouts[GameCanvas.buttons[0]];
            isSimple = true;
            for (int i = 1; i < loadout.length; i++) {
                if (loadout[i] != 0) {
                    isSimple = false;
                }
            }
        }
    }

    /** Takes over the other car's record, with stats and limits copied so they can be changed. */
    void copyFrom(Actor a) {
        stats = new short[12];
        System.arraycopy(a.stats, 0, stats, 0, 12);
        System.arraycopy(a.limits, 0, limits, 0, 4);
        gearSpeeds = a.gearSpeeds;
        size = a.size;
        speed = a.speed;
        topSpeed = a.topSpeed;
        energy = a.energy;
        variantCount = a.variantCount;
    }

    void release() {
        followTarget = null;
        gearSpeeds = null;
        stats = null;
        limits = null;
        active = false;
    }

    /** Puts the car back to rest at the given place. */
    void reset(int lap, int segment, int pos, int lateral) {
        place(lap, segment, pos, lateral);
        speed = 0;
        topSpeed = 0;
        active = false;
        reset();
    }

    /** Clears what the car is doing: chase, spin, slide, jump and steering. */
    void reset() {
        state = 0;
        followTarget = null;
        countdown = 0;
        steer = 0;
        sliding = false;
        spinning = false;
        spinTime = 0;
        height = 0;
        verticalSpeed = 0;
        touching = false;
        placed = true;
    }

    /**
     * Puts the car pos units past the start of the segment (pos may run over several segments
     * either way) at lateral. Placing the player starts it afresh after a crash.
     */
    void place(int lap, int segment, int pos, int lateral) {
        this.lap = lap;
        this.segment = segment;
        segmentPos = 0;
        this.lateral = lateral;
        elapsed = 0;
        advance(pos);
        elapsed = 0;
        prevLap = this.lap;
        if (kind == 0) {
            state = 0;
            energy = stats[2];
            GameCanvas.crashActive = false;
        }
    }

    /**
     * Moves the car units along the track; crossing the start line begins lap 1 (from the grid,
     * lap 0, or a rolling start, lap -1) and then the next lap.
     */
    void advance(int units) {
        int count = GameCanvas.segmentCount;
        segmentPos += units;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            elapsed++;
            if (++segment >= count) {
                segment = 0;
                lap = lap < 1 ? 1 : lap + 1;
            }
        }
        while (segmentPos < 0) {
            segmentPos += 1024;
            if (--segment < 0) {
                segment = count - 1;
            }
        }
    }

    /** Distance from the start of the race in units, laps included. */
    private int travelled() {
        return (lap * GameCanvas.segmentCount + segment) * 1024 + segmentPos;
    }

    /** How far this car is ahead of a (negative when behind), taking the shorter way round. */
    int distanceTo(Actor a) {
        int count = GameCanvas.segmentCount;
        int d = segment - a.segment;
        if (d > count >> 1) {
            d -= count;
        } else if (d < -(count >> 1)) {
            d += count;
        }
        return (d << 10) + segmentPos - a.segmentPos;
    }

    int getCountdown() {
        return countdown;
    }

    /** Starts chasing target; the countdown runs for time (4096 per second). */
    void follow(Actor target, int time) {
        followTarget = target;
        countdown = time;
        state = 2;
        placed = false;
    }

    // ---------------------------------------------------------------- the player

    /** Reads the keys and works out steering, boost, top speed, jumps and the end of the race. */
    void updatePlayer(int dt) {
        byte[] keys = GameCanvas.keySnapshot;
        lastSpeed = speed;
        if (invulnerableTime > 0 && (invulnerableTime -= dt) <= 0) {
            invulnerable = false;
        }
        if (sparkTime > 0) {
            sparkTime -= dt;
        }
        if (state == 0 && (GameCanvas.raceFinished || lap > GameCanvas.lapLimit)) {
            // The finish: the car brakes to a stop, which the race screen waits for.
            state = -1;
            place = GameCanvas.medal;
            boostTime = 0;
            GameCanvas.startBrakeTimer();
        }
        if (state != 0) {
            steer = 0;
            topSpeed = 0;
            engine(dt, true);
            effects();
            return;
        }
        place = GameCanvas.medal;
        steer = 0;
        if (!spinning && height == 0) {
            if (keys[13] > 0 || keys[5] > 0) {
                steer = -1;
            } else if (keys[14] > 0 || keys[7] > 0) {
                steer = 1;
            }
        }
        // Mode 2 changes lanes with 1 and 3 (the side touch zones send them there).
        if (GameCanvas.gameMode == 2 && height == 0 && (keys[2] == 1 || keys[4] == 1)) {
            int lane = (lateral + GameCanvas.roadHalfWidth) / laneWidth() + (keys[2] == 1 ? -1 : 1);
            aim = laneCentre(Math.min(Math.max(lane, 0), laneCount() - 1));
            changingLane = true;
        }
        if (steer != 0) {
            changingLane = false;
        }
        // A full bar fires the boost on a fresh press of fire, up, 5 or 2.
        if (boostTime <= 0 && GameCanvas.boostBar >= 250 && (keys[15] == 1 || keys[11] == 1 || keys[6] == 1 || keys[3] == 1)) {
            boostTime = 12288;
            boostCount++;
            shakeView(16, 2048, false, 2);
        }
        if (boostTime > 0) {
            // The bar empties over the boost's three seconds.
            level = 2;
            GameCanvas.boostBar = Math.max(0, boostTime * 250 / 12288);
            GameCanvas.dirtyFlags |= 4;
            boostTime -= dt;
        } else {
            level = 1;
        }
        topSpeed = level == 2 ? limits[1] : limits[0];
        if (offRoad && topSpeed > limits[2]) {
            topSpeed = limits[2];
        }
        boolean brake = keys[12] > 0 || keys[9] > 0;
        if (spinning) {
            if ((spinTime -= dt) <= 0) {
                spinning = false;
            }
            brake = true;
        }
        if (height == 0) {
            engine(dt, brake);
        }
        drive(dt);
        jump(dt);
        effects();
    }

    /** Speed toward topSpeed with the gear's pull (or braking), and the gear for the speed. */
    private void engine(int dt, boolean brake) {
        if (brake || speed > topSpeed) {
            int decel = 12 * 4096 + 12 * stats[1];
            if (!brake && offRoad) {
                decel = (stats[5] != 0 ? stats[5] : 100) * 4096 / 10;
            }
            speed -= decel * dt >> 12;
            if (speed < (brake ? 0 : topSpeed)) {
                speed = brake ? 0 : topSpeed;
            }
        } else {
            int accel = (stats[4] != 0 ? stats[4] : 50) * 4096 / 10;
            // The player's higher gears pull less; the other cars drive as in second gear.
            accel = accel * 4 / (kind == 0 ? 3 + currentGear : 4) * (level == 2 ? 2 : 1);
            if ((speed += accel * dt >> 12) > topSpeed) {
                speed = topSpeed;
            }
        }
        if (speed < 0) {
            speed = 0;
        }
        if (kind == 0 && gearSpeeds != null && gearSpeeds.length > 1) {
            int gear = 1;
            while (gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]) {
                gear++;
            }
            currentGear = gear;
            // The HUD's speed and gear are redrawn with the new values.
            GameCanvas.dirtyFlags |= 0x10000;
        }
    }

    /** Steering and the pull out of bends, with the slide it may start. */
    private void drive(int dt) {
        int rate = stats[9] != 0 ? stats[9] : 600;
        // Below 60 km/h the steering weakens with the speed.
        int speedFactor = Math.min(speed, 68266) * 4096 / 68266;
        int move = steer * (rate * speedFactor >> 12);
        if (changingLane) {
            // Mode 2 lane change: glide to the chosen lane's centre.
            int gap = aim - lateral;
            move = gap > 0 ? Math.min(rate, gap * 8) : Math.max(-rate, gap * 8);
            changingLane = Math.abs(gap) >= 8;
        }
        // The pull grows with curvature and speed; grip (record and fitted parts) holds against it.
        int ratio = GameCanvas.gripRatio > 0 ? GameCanvas.gripRatio : 4096;
        int pull = GameCanvas.curvature[segment] * (speed >> 8) * 3 >> 6;
        pull = (pull * ratio >> 12) * (8192 - Math.min(stats[0], 4096)) >> 13;
        lateral += (move - pull) * dt >> 12;
        // A hard turn at speed against the pull slides the car; a long slide earns a bonus.
        boolean wasSliding = sliding;
        sliding = steer != 0 && speed > topSpeed * 3 / 4 && GameCanvas.curvature[segment] * steer > 0;
        if (sliding) {
            slide += dt;
        } else if (wasSliding) {
            if (slide > 8192) {
                GameCanvas.triggerEvent(1);
            }
            slide = 0;
        }
    }

    /** Takes off at the first segment flagged 0x8000 (a gap) and lands where it can. */
    private void jump(int dt) {
        boolean gap = (GameCanvas.cellStates[segment] & 0xf000) == 0x8000;
        if (height == 0 && verticalSpeed == 0) {
            if (gap && speed > 0) {
                verticalSpeed = (speed >> 6) * 3 >> 3;
                height = 1;
            }
            return;
        }
        height += verticalSpeed * dt >> 12;
        verticalSpeed -= 1500 * dt >> 12;
        if (height <= 0) {
            height = 0;
            verticalSpeed = 0;
            if (gap) {
                // Fell short of the far side.
                crash();
            } else {
                if (GameCanvas.gameMode == 6) {
                    GameCanvas.jumpScore++;
                }
                GameCanvas.triggerEvent(3);
                shakeView(24, 2048, false, 2);
            }
        }
    }

    private void effects() {
        effectLevel = level == 2 ? (speed > limits[0] ? 3 : 2) : speed > limits[0] * 7 / 8 ? 1 : 0;
    }

    /**
     * Ends the player's run: the canvas shows the crash and puts the car back on the road. In
     * mode 2, where the time survived is the score, the wreck ends the race instead.
     */
    private void crash() {
        if (state == 0 && !invulnerable) {
            if (GameCanvas.gameMode == 2) {
                lap = GameCanvas.lapLimit + 1;
                return;
            }
            speed = 0;
            GameCanvas.startCrash();
        }
    }

    /** Engine run-up while the race has not started (the intro), and traffic's driving. */
    void update(int dt) {
        if (kind == 0) {
            engine(dt, false);
            return;
        }
        if (kind != 4) {
            return;
        }
        Actor p = GameCanvas.player;
        if (!active) {
            if ((timer -= dt) <= 0 && p.state == 0 && p.speed > 34133) {
                place(p.lap, p.segment, p.segmentPos + 7168 + GameUtil.random(0, 2048),
                        laneCentre(GameUtil.random(0, laneCount())));
                speed = topSpeed = p.limits[0] * GameUtil.random(30, 55) / 100;
                variant = GameUtil.random(0, 4);
                active = true;
                ahead = true;
                touching = false;
            }
            return;
        }
        move(dt);
        int d = distanceTo(p);
        if (d < -2048 || d > 12288) {
            active = false;
            // Mode 2 is about getting through the traffic, so it comes more often there.
            timer = GameCanvas.gameMode == 2 ? GameUtil.random(2048, 6144) : GameUtil.random(4096, 12288);
        }
    }

    // ---------------------------------------------------------------- the other cars

    /**
     * The kind-1 car. In modes 0, 1 and 4 it stands for the nearest car of the field, whose other
     * cars run unseen in anchors; in modes 5 and 8 it chases the player once told to follow.
     */
    void updateCursor(int dt) {
        Actor p = GameCanvas.player;
        int mode = GameCanvas.gameMode;
        if (state == 2) {
            countdown -= dt;
            if (p.state == -1) {
                // Past the line the chaser keeps its distance, so the result at the line stands.
                speed = p.speed;
                return;
            }
            pursue(dt, 20480);
            return;
        }
        if (countdown > 0) {
            countdown -= dt;
        }
        if (mode != 0 && mode != 1 && mode != 4) {
            // Parked after a respawn: it leaves once the player has driven off.
            if (active && distanceTo(p) < -4096) {
                active = false;
            }
            return;
        }
        if (p.state == -1) {
            // Past the finish the places stand (the medal is read from them); the car shown stops too.
            engine(dt, true);
            return;
        }
        int count = Math.min(GameCanvas.activeOpponents, 7);
        int mine = p.travelled();
        if (p.state == 0) {
            // The field's clock since the start, for its run-up from the grid.
            timer = Math.min(timer + dt, 1 << 20);
            // Where the player was before this update's move, to see which unseen cars it got past.
            int before = mine - (p.speed * Math.min(dt, 4096) >> 18);
            for (int i = 0; i < count; i++) {
                if (i != followIndex) {
                    int was = anchors[i][0];
                    anchors[i][0] += fieldSpeed(i, anchors[i][0] - mine) * dt >> 18;
                    if (mode != 4 && was > before && anchors[i][0] <= mine) {
                        // Overtaking an unseen car of the field counts as passing the car shown.
                        GameCanvas.handleActorEvent(this, 0);
                    }
                }
            }
        }
        if (followIndex >= 0) {
            anchors[followIndex][0] = travelled();
            anchors[followIndex][1] = lateral;
            int d = distanceTo(p);
            if (d < -3072 || d > 8192 || p.state == -1) {
                active = false;
                followIndex = -1;
            }
        }
        if (followIndex < 0 && p.state == 0) {
            // The next car ahead is shown first, else the nearest just behind; in mode 4 the
            // target (field car 0) whenever it is in reach.
            int best = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                int d = anchors[i][0] - mine;
                if (d > -2048 && d < 7168) {
                    int score = mode == 4 && i == 0 ? -1 : d > 0 ? d : 8192 - d;
                    if (score < bestScore) {
                        best = i;
                        bestScore = score;
                    }
                }
            }
            if (best >= 0) {
                followIndex = best;
                variant = best;
                int length = GameCanvas.segmentCount << 10;
                int at = anchors[best][0];
                int lapOf = at >= 0 ? at / length : -1;
                place(lapOf, 0, at - lapOf * length, anchors[best][1]);
                speed = fieldSpeed(best, at - mine);
                active = true;
                touching = false;
                ahead = at > mine;
            }
        }
        rank = 0;
        for (int i = 0; i < count; i++) {
            if (i != followIndex && anchors[i][0] > mine) {
                rank++;
            }
        }
        if (active && followIndex >= 0) {
            topSpeed = fieldSpeed(followIndex, travelled() - mine);
            engine(dt, false);
            // Keep to its line, but move over when coming up behind the player.
            int line = anchors[followIndex][1];
            int d = distanceTo(p);
            if (d < 0 && d > -1536 && Math.abs(p.lateral - line) < width() + p.width()) {
                line = p.lateral + (p.lateral > 0 ? -1 : 1) * 2 * (width() + p.width());
            }
            steerTo(line);
        }
    }

    /** A field car's speed: the player's top speed scaled by its bonus, closing up in aiMode 1. */
    private int fieldSpeed(int i, int lead) {
        int top = limits[0] != 0 ? limits[0] : 225280;
        int v = top * (60 + aiSpeeds[i][0]) / 100;
        // Off the grid the field gathers speed as the cars do, with the second-gear pull.
        v = Math.min(v, (stats[4] != 0 ? stats[4] : 50) * timer / 10);
        if (GameCanvas.gameMode == 4 && i == 0) {
            // Mode 4's target cruises at half that, so it can be caught and rammed within the lap.
            v >>= 1;
        }
        if (aiMode == 1) {
            if (lead > 10240) {
                v = v * 9 / 10;
            } else if (lead < -10240) {
                v = v * 11 / 10;
            }
        }
        return v;
    }

    /** The rival turns up behind the player now and then, tries to ram it, then drives off. */
    void updateRival(int dt) {
        Actor p = GameCanvas.player;
        if (!active) {
            if ((timer -= dt) <= 0 && p.state == 0 && p.lap >= 1 && p.speed > 0) {
                place(p.lap, p.segment, p.segmentPos - 3072, p.lateral);
                speed = p.speed;
                active = true;
                ahead = false;
                touching = false;
                follow(p, 81920);
                timer = GameUtil.random(81920, 163840);
            }
            return;
        }
        int top = p.limits[0] * 21 / 20;
        if (state == 2) {
            countdown -= dt;
            pursue(dt, 22755);
            if (countdown <= 0 || distanceTo(p) > 2048) {
                state = 0;
            }
            return;
        }
        topSpeed = top;
        engine(dt, false);
        // Off to the lane farthest from the player.
        steerTo(laneCentre(p.lateral > 0 ? 0 : laneCount() - 1));
        int d = distanceTo(p);
        if (d > 10240 || d < -4096) {
            active = false;
        }
    }

    /** The guard chases the player once callGuard places it, and gives up in time. */
    void updateGuard(int dt) {
        if (!active) {
            return;
        }
        Actor p = GameCanvas.player;
        if (state == 2) {
            if ((countdown -= dt) <= 0) {
                state = 0;
            }
            pursue(dt, 22755);
            return;
        }
        topSpeed = p.speed * 3 / 5;
        engine(dt, false);
        if (distanceTo(p) < -4096) {
            active = false;
        }
    }

    /**
     * Mode 7: the car to catch drives ahead of the player at 3/4 of its top speed and weaves
     * between lanes; it falters when stallMarker is called. Drawing level with it catches it and
     * ends the race won (medal 0); reaching the finish first ends it lost (medal 1).
     */
    void updateMarker(int dt) {
        Actor p = GameCanvas.player;
        if (GameCanvas.gameMode != 7 || p.state != 0) {
            return;
        }
        if (!active) {
            place(p.lap, p.segment, p.segmentPos + 6144, 0);
            speed = p.speed;
            active = true;
            timer = 0;
            return;
        }
        int top = p.limits[0] * 3 / 4;
        if (state == 3) {
            top >>= 1;
            if ((countdown -= dt) <= 0) {
                state = 0;
            }
        }
        topSpeed = top;
        engine(dt, false);
        if ((timer -= dt) <= 0) {
            aim = laneCentre(GameUtil.random(0, laneCount()));
            timer = GameUtil.random(8192, 16384);
        }
        steerTo(aim);
        move(dt);
        checkCollision();
        // Level with the player over the whole race (before the start line counts as lap 0), so a
        // car that laps a stopped player has not been caught.
        int d = ((Math.max(lap, 0) - Math.max(p.lap, 0)) * GameCanvas.segmentCount + segment - p.segment << 10) + segmentPos - p.segmentPos;
        if (Math.abs(d) < CAR_LENGTH && Math.abs(lateral - p.lateral) < 3 * (width() + p.width())) {
            GameCanvas.medal = 0;
            p.lap = GameCanvas.lapLimit + 1;
            speed = 0;
            shakeView(24, 4096, true, 3);
        } else if (lap > GameCanvas.lapLimit) {
            GameCanvas.medal = 1;
        }
    }

    /**
     * Chases followTarget: from afar at up to bonus above its speed, closer in at a quarter of that
     * but never above the target's top speed (so a clean run keeps it off), until a car's length
     * past it; it steers onto its line.
     */
    private void pursue(int dt, int bonus) {
        Actor t = followTarget;
        if (t == null) {
            state = 0;
            return;
        }
        if (!placed) {
            place(t.lap, t.segment, t.segmentPos - 3072, t.lateral);
            speed = t.speed;
            placed = true;
        }
        if (!active) {
            return;
        }
        int d = t.distanceTo(this);
        int top = limits[0] != 0 ? limits[0] : t.limits[0];
        topSpeed = d > 2048 ? Math.min(top + bonus, t.speed + bonus) : Math.min(t.limits[0], t.speed + (d > -CAR_LENGTH ? bonus >> 2 : 0));
        engine(dt, false);
        if (d < 3072) {
            steerTo(t.lateral);
        }
        if (d > 4096) {
            // Left behind: the chase is over.
            active = false;
        }
    }

    /** Steers toward a lateral position at the car's steering rate. */
    private void steerTo(int to) {
        aim = to;
        int gap = to - lateral;
        steer = gap > 16 ? 1 : gap < -16 ? -1 : 0;
    }

    /** Moves the car along the road by its speed, and sideways by its steering (not the player's). */
    void move(int dt) {
        if (!active) {
            return;
        }
        prevLap = lap;
        if (kind != 0) {
            lastSpeed = speed;
            if (steer != 0) {
                int rate = (stats[9] != 0 ? stats[9] : 600) * dt >> 12;
                int gap = aim - lateral;
                lateral += gap > 0 ? Math.min(rate, gap) : Math.max(-rate, gap);
            }
        }
        advance(speed * Math.min(dt, 4096) >> 18);
    }

    // ---------------------------------------------------------------- collisions

    private int width() {
        return stats != null && stats[6] != 0 ? stats[6] : CAR_WIDTH;
    }

    private static int laneCount() {
        return GameCanvas.sectionCount > 0 ? GameCanvas.sectionCount : 1;
    }

    private static int laneWidth() {
        return Math.max(1, (GameCanvas.roadHalfWidth << 1) / laneCount());
    }

    private static int laneCentre(int lane) {
        return -GameCanvas.roadHalfWidth + laneWidth() * lane + (laneWidth() >> 1);
    }

    /**
     * Keeps the car on the road: the edges follow the lanes each segment closes (hw bits 2-3 on the
     * left, 4-5 on the right), the player may run half a lane onto the verge, and slows there.
     * Running into the barrier at speed damages the player's car.
     */
    void checkCollision() {
        int cutLeft = 0;
        int cutRight = 0;
        if (GameCanvas.segmentLaneCuts != null) {
            cutLeft = GameCanvas.segmentLaneCuts[segment] >> 2 & 3;
            cutRight = GameCanvas.segmentLaneCuts[segment] >> 4 & 3;
        }
        int lw = laneWidth();
        int left = -GameCanvas.roadHalfWidth + cutLeft * lw + width();
        int right = GameCanvas.roadHalfWidth - cutRight * lw - width();
        if (left > right) {
            left = right = (left + right) >> 1;
        }
        if (kind != 0) {
            // A parked car (speed 0) stays where it was put, off the road if need be.
            if (speed > 0) {
                lateral = Math.min(Math.max(lateral, left), right);
            }
            return;
        }
        offRoad = lateral < left || lateral > right;
        int margin = lw >> 1;
        boolean wall = lateral < left - margin || lateral > right + margin;
        if (wall) {
            lateral = Math.min(Math.max(lateral, left - margin), right + margin);
            if (!atWall && state == 0 && height == 0) {
                damage(speed);
                speed -= speed >> 3;
                shakeView(12, 2048, true, 2);
            }
        }
        atWall = wall;
    }

    /** Takes km/h of the impact off the player's energy; a car with none left crashes. */
    private void damage(int impact) {
        sparkTime = 2048;
        energy -= (impact >> 12) * 36 / 10 / 2;
        if (GameCanvas.gameMode == 3) {
            // Time trial: each knock costs a second.
            GameCanvas.timeBonus++;
        }
        if (energy <= 0) {
            crash();
        }
    }

    /**
     * Settles a touch between this car and the player: a ram from behind, a knock from behind,
     * or a side swipe (types 3, 2 and 1 for the canvas's events), plus type 0 when the player
     * gets past this car.
     */
    void applyCollision() {
        Actor p = GameCanvas.player;
        if (!active || p.state != 0) {
            return;
        }
        int d = distanceTo(p);
        int side = lateral - p.lateral;
        int w = width() + p.width();
        boolean nowAhead = d > 0;
        if (ahead && !nowAhead && !touching && d > -2048) {
            passed(Math.abs(side) < w << 1);
        }
        ahead = nowAhead;
        if (d >= CAR_LENGTH || d <= -CAR_LENGTH || Math.abs(side) >= w || p.height > 0) {
            touching = false;
            return;
        }
        // Push the two cars apart sideways.
        int push = (w - Math.abs(side) + 1) >> 1;
        if (side >= 0) {
            lateral += push;
            p.lateral -= push;
        } else {
            lateral -= push;
            p.lateral += push;
        }
        if (touching) {
            return;
        }
        touching = true;
        if (kind == 2) {
            // The rival has had its go at the player: it drives off.
            state = 0;
        }
        collisionCount++;
        lastHitIndex = kind;
        int closing = p.speed - speed;
        int type;
        int mine = p.size > 0 ? p.size : 4096;
        int theirs = size > 0 ? size : 4096;
        // Mode 4's target is there to be rammed: a hard ram on it does not wreck the player.
        boolean target = GameCanvas.gameMode == 4 && kind == 1 && variant == 0;
        if (d > CAR_LENGTH >> 1 && closing > 0) {
            type = 3;
            hitCount++;
            int common = (int) (((long) p.speed * mine + (long) speed * theirs) / (mine + theirs));
            p.speed = common - (closing >> 3);
            speed = common + (closing >> 3);
            if (p.limits[3] > 0 && closing > p.limits[3] && !target) {
                p.crash();
                return;
            }
            p.damage(closing);
        } else if (d < -(CAR_LENGTH >> 1) && closing < 0) {
            type = 2;
            p.speed -= closing >> 1;
            speed += closing >> 1;
            if (state == 2 && GameCanvas.gameMode == 8 && kind == 1) {
                // The chaser has caught the player (in mode 5 it only gets past, which fails there).
                p.crash();
                return;
            }
            p.damage(-closing >> 1);
        } else {
            type = 1;
            p.speed -= p.speed >> 3;
            speed -= speed >> 3;
            if (Math.abs(closing) > 45511) {
                p.spinning = true;
                p.spinTime = 4096;
            }
            p.damage(Math.abs(closing) + 22755);
        }
        shakeView(4 * type + 4, 2048, true, type);
        if (kind >= 1 && kind <= 3) {
            GameCanvas.handleActorEvent(this, type);
        } else if (kind == 4) {
            GameCanvas.triggerEvent(type == 3 ? 6 : 2);
        }
        if (target && hitsLeft[0][0] > 0 && --hitsLeft[0][0] == 0) {
            // Mode 4: the target car is stopped; the race ends after the slow-motion replay.
            GameCanvas.targetHit = true;
            GameCanvas.slowMotion = 8192;
            speed = 0;
        }
    }

    /** The player got past this car: the canvas's type-0 event (mode 1's count), or a near miss. */
    private void passed(boolean close) {
        if (kind >= 1 && kind <= 3) {
            GameCanvas.handleActorEvent(this, 0);
        } else if (close) {
            GameCanvas.triggerEvent(0);
        }
    }

    // ---------------------------------------------------------------- drawing

    boolean isVisibleIn(int band) {
        return GameCanvas.bandScale[band] != 0 || GameCanvas.bandScale[band + 1] != 0;
    }

    /**
     * Projects the car between the samples of its band (set by the renderer from the camera) and
     * draws it; the canvas has clipped to the band.
     */
    void draw() {
        int band = segment - GameCanvas.bandIndex[0];
        if (band < 0) {
            band += GameCanvas.segmentCount;
        }
        if (band > 7) {
            return;
        }
        int depth = between(GameCanvas.bandY, band);
        if (depth < 500) {
            return;
        }
        int scale = (GameCanvas.cameraDistance << 12) / depth;
        x = 120 + ((between(GameCanvas.bandX, band) + lateral) * scale >> 12);
        y = GameCanvas.horizonY - ((between(GameCanvas.bandZ, band) + height) * scale >> 12);
        int zoom = Math.min(4096, (780 + GameCanvas.horizonOffset << 12) / depth) * scaleX >> 12;
        int flip = steer < 0 ? 1 : 0;
        Graphics g = GameCanvas.screenGraphics;
        switch (kind) {
        case 0:
            int frame = frameOf(bodySprite, 0);
            bodySprite.drawFrame(g, frame, x, y, flip);
            if (!isSimple && partSprite != null) {
                for (int i = 10; i < 12; i++) {
                    int n = partSprite.getGroupCount(stats[i]);
                    if (n > 0) {
                        partSprite.drawFrame(g, partSprite.getGroupItem(stats[i], Math.min(Math.abs(steer), n - 1)), x, y, flip);
                    }
                }
            }
            if (sparkTime > 0 && effectSprite != null) {
                effectSprite.drawFrame(g, 0, x, y - 10, sparkTime >> 8 & 1);
            }
            if ((sliding || spinning) && extraSprite != null) {
                extraSprite.drawFrame(g, 0, x - 20 * steer, y, flip);
            }
            GameCanvas.drawFloatingBonus(x, y - 50);
            break;
        case 1:
            GameCanvas.drawFrame(steer != 0 && zoom >= 3072 ? 1 : 0, zoom, x, y, flip);
            break;
        case 2:
            GameCanvas.drawFrame(steer != 0 ? 3 : 2, zoom, x, y, flip);
            break;
        case 3:
            // The guard has no scaled copies; it is drawn once it is close.
            if (zoom >= 2048) {
                guardSprite.drawFrame(g, 0, x, y, flip);
            }
            break;
        case 4:
            GameCanvas.drawFrame(5, zoom, x, y, 0);
            break;
        default:
            GameCanvas.drawFrame(4, zoom, x, y, flip);
            break;
        }
    }

    /** The value of a band sample array at this car's place between samples band and band + 1. */
    private int between(int[] samples, int band) {
        return samples[band] + ((samples[band + 1] - samples[band]) * segmentPos >> 10);
    }

    /** Frame of a sprite's group for straight (item 0) or turning (item 1). */
    private int frameOf(Sprite s, int group) {
        int n = s.getGroupCount(group);
        return n > 0 ? s.getGroupItem(group, Math.min(Math.abs(steer), n - 1)) : 0;
    }

    // ---------------------------------------------------------------- the whole field

    /** Lines the field up on the grid ahead of the player and gives mode 4's target its hits. */
    static void initAll() {
        Actor p = GameCanvas.player;
        int start = p.travelled();
        for (int i = 0; i < 7; i++) {
            anchors[i][0] = start + (7 - i) * 600;
            anchors[i][1] = (i & 1) == 0 ? -GameCanvas.roadHalfWidth / 3 : GameCanvas.roadHalfWidth / 3;
            hitsLeft[i][0] = hitsLeft[i][1] = 3;
        }
        followIndex = -1;
        GameCanvas.cursor.timer = 0;
    }

    /** Stops everything that is going on around the player (a crash, a new race). */
    static void resetAll() {
        slide = 0;
        Actor p = GameCanvas.player;
        p.sliding = false;
        p.spinning = false;
        p.spinTime = 0;
        p.boostTime = 0;
        p.level = 1;
        p.effectLevel = 0;
        p.height = 0;
        p.verticalSpeed = 0;
        Actor c = GameCanvas.cursor;
        if (c != null && c.state != 2) {
            if (followIndex >= 0) {
                anchors[followIndex][0] = c.travelled();
            }
            c.active = false;
            followIndex = -1;
        }
        Actor r = GameCanvas.rival;
        if (r != null) {
            r.active = false;
            r.state = 0;
            r.timer = 40960;
        }
        if (GameCanvas.guard != null) {
            GameCanvas.guard.active = false;
            GameCanvas.guard.state = 0;
        }
        for (int i = 0; i < GameCanvas.actors.length; i++) {
            GameCanvas.actors[i].active = false;
            GameCanvas.actors[i].timer = 4096 * (i + 1);
        }
    }

    /** After the player is back on the road: the others start again around it, out of reach. */
    static void placeAll() {
        resetAll();
        Actor p = GameCanvas.player;
        p.state = 0;
        p.invulnerable = true;
        p.invulnerableTime = 12288;
        if (GameCanvas.marker != null) {
            GameCanvas.marker.active = false;
            GameCanvas.marker.state = 0;
        }
    }

    /** Before the start: nothing moves; the cars straighten up and a spin runs out. */
    static void idleAll(int dt) {
        Actor p = GameCanvas.player;
        p.steer = 0;
        if (p.spinning && (p.spinTime -= dt) <= 0) {
            p.spinning = false;
        }
        p.engine(0, false);
        if (GameCanvas.cursor != null) {
            GameCanvas.cursor.steer = 0;
        }
    }

    /**
     * A full bar calls the guard: it starts chasing the player from behind for twenty seconds.
     * Nothing happens while it is already out.
     */
    static void callGuard() {
        Actor g = GameCanvas.guard;
        Actor p = GameCanvas.player;
        if (g == null || g.active || p.state != 0) {
            return;
        }
        g.place(p.lap, p.segment, p.segmentPos - 3072, p.lateral);
        g.speed = p.speed;
        g.active = true;
        g.ahead = false;
        g.touching = false;
        g.follow(p, 81920);
        g.placed = true;
    }

    /** Mode 7: the car being chased falters for three seconds. */
    static void stallMarker() {
        Actor m = GameCanvas.marker;
        if (m != null && m.active) {
            m.state = 3;
            m.countdown = 12288;
        }
    }

    /**
     * Shakes the view for duration (4096 = one second): magnitude pixels, shared out so that
     * priority, which also decides which shake wins, multiplies it back.
     */
    static void shakeView(int magnitude, int duration, boolean horizontal, int priority) {
        int amount = Math.max(1, magnitude / Math.max(priority, 1));
        GameCanvas.startShake(duration, horizontal ? amount : 0, horizontal ? 0 : amount, priority);
    }
}
