/*
 * Holds the aiming shooter and the single perl it fires, and steps and draws both. update reads
 * the key bits, turns the aim angle and arms a throw. paintPerl then plays the throw animation
 * and, on its last frame, gives the perl its velocity. updatePerlMovement moves the perl in
 * 1/16-pixel fixed point, bounces it off the side walls and ends it at the top, the bottom, a
 * figure or other perls, asking the level for the next perl. Level and canvas state is reached
 * through M.canvas, and save and load must keep one field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

class Player {

    /**
     * Refreshed from C.keyStates on every update and never saved.
     */
    boolean playerMovingLeft, playerMovingRight, playerMovingUp, playerMovingDown, playerPressingAttack;
    /**
     * playerMode 0 is the idle animation and 1 a throw in progress; playerAngle stays within
     * 10..170 and moves in steps of 2.
     */
    int playerXPx, playerYPx, playerAngle, playerMode;
    int playerFrame, playerPointer, playerPointerDelay;
    int playerBounces;

    int perlBaseXPx, perlBaseYPx;
    /**
     * perlX and perlY are in 1/16 pixel; the Px fields are those values shifted right by 4 and are
     * what gets drawn and wall-tested. A perlSpd of 0 means the perl is still held.
     */
    int perlX, perlXPx, perlY, perlYPx, perlAngle, perlSpd, perlSpdX, perlSpdY;
    int perlType, iScore, iTargetLeft, iTargetRight;

    void reset() {
        initPlayerPos();
        playerMode = 0;
        playerFrame = 0;
        playerAngle = 90;
        playerPointer = 8;
        // Perls.EMPTY_PERL marks "no perl in play"; other code tests for exactly this value.
        perlType = Perls.EMPTY_PERL;
        iScore = 0;
        // These bounds limit the perl's centre, half a sprite width inside the perl field, so
        // M.canvas.level.perls must exist before reset runs.
        iTargetLeft = M.canvas.level.perls.iLeft + Resources.sprPerlsWidth / 2;
        iTargetRight = M.canvas.level.perls.iRight - Resources.sprPerlsWidth / 2;
        playerPointerDelay = 3000;
    }

    void initPlayerPos() {
        int adjustPx = 3;
        playerXPx = 115;
        playerYPx = 230;

        // The perl rests 3 px left of and 5 px below the player, at (112, 235).
        perlBaseXPx = playerXPx - adjustPx;
        adjustPx = 5;
        perlBaseYPx = (playerYPx + adjustPx);
    }

    void initPerl(int type) {
        perlX = (perlXPx = perlBaseXPx) << 4;
        perlY = (perlYPx = perlBaseYPx) << 4;
        perlSpdX = perlSpdY = perlSpd = 0;
        perlType = type;
    }

    void save(DataOutputStream dos) {
        try {
            // The 18 ints are written in the exact order load reads them back; any failure is
            // swallowed and leaves a partial record.
            dos.writeInt(playerXPx);
            dos.writeInt(playerYPx);
            dos.writeInt(playerAngle);
            dos.writeInt(playerMode);
            dos.writeInt(playerFrame);
            dos.writeInt(playerPointer);
            dos.writeInt(playerPointerDelay);
            dos.writeInt(playerBounces);
            dos.writeInt(perlX);
            dos.writeInt(perlXPx);
            dos.writeInt(perlY);
            dos.writeInt(perlYPx);
            dos.writeInt(perlAngle);
            dos.writeInt(perlSpd);
            dos.writeInt(perlSpdX);
            dos.writeInt(perlSpdY);
            dos.writeInt(perlType);
            dos.writeInt(iScore);
        } catch (Throwable ignored) {
        }
    }

    void load(DataInputStream dis) {
        try {
            // If reading stops early, the fields not yet read keep their previous values.
            playerXPx = dis.readInt();
            playerYPx = dis.readInt();
            playerAngle = dis.readInt();
            playerMode = dis.readInt();
            playerFrame = dis.readInt();
            playerPointer = dis.readInt();
            playerPointerDelay = dis.readInt();
            playerBounces = dis.readInt();
            perlX = dis.readInt();
            perlXPx = dis.readInt();
            perlY = dis.readInt();
            perlYPx = dis.readInt();
            perlAngle = dis.readInt();
            perlSpd = dis.readInt();
            perlSpdX = dis.readInt();
            perlSpdY = dis.readInt();
            perlType = dis.readInt();
            iScore = dis.readInt();
        } catch (Throwable ignored) {
        }
    }

    void incScore(int number) {
        iScore += number;
        // Negative totals clamp to 0, so a -2 penalty on a score of 1 leaves 0.
        if (iScore < 0)
            iScore = 0;
        M.canvas.level.bRefreshStatusScore = true;
    }

    void updatePerlMovement() {
        if (perlType == Perls.EMPTY_PERL) {
            // An emptied perl only triggers nextPerl once the level reports bNextPerlReady.
            if (M.canvas.level.perls.bNextPerlReady)
                M.canvas.level.nextPerl();
            return;
        }
        if (perlSpd == 0) // perl not defined or attached 
            return;
        perlX += perlSpdX;
        perlY += perlSpdY;
        perlXPx = perlX >> 4;
        perlYPx = perlY >> 4;
        // Walls are tested against the perl's edge, half a sprite width from its centre.
        int adjust = Resources.sprPerlsWidth / 2;
        // At a side wall the horizontal speed is reversed and the perl is put back on the wall
        // line, so it cannot stay inside and bounce again next frame. A PERL_X3 adds no bounce
        // count.
        if (perlXPx - adjust <= M.canvas.level.perls.iLeft) {
            if (perlType != Perls.PERL_X3) {
                playerBounces++;
            }
            // Bounces are counted first, so with playerBounces at 0 the first normal bounce shows
            // a multiplier of 2.
            M.canvas.createScoreLabelMul(perlXPx, perlYPx, playerBounces + 1);
            perlSpdX = -perlSpdX;
            perlX = ((perlXPx = M.canvas.level.perls.iLeft + adjust) << 4);
            M.canvas.createExplosion(perlXPx - adjust, perlYPx, Resources.sprStars);
            M.canvas.sounds.playSound_Bounce();
        } else if (perlXPx + adjust >= M.canvas.level.perls.iRight) {
            if (perlType != Perls.PERL_X3) {
                playerBounces++;
            }
            M.canvas.createScoreLabelMul(perlXPx, perlYPx, playerBounces + 1);
            perlSpdX = -perlSpdX;
            perlX = ((perlXPx = M.canvas.level.perls.iRight - adjust) << 4);
            M.canvas.createExplosion(perlXPx + adjust, perlYPx, Resources.sprStars);
            M.canvas.sounds.playSound_Bounce();
        } else if (perlYPx + adjust < 0) {
            if (perlType != Perls.PERL_X3) {
                incScore(-2);
                M.canvas.createScoreLabel(perlXPx, Resources.sprPerlsWidth * 3, -2);
                M.canvas.sounds.playSound(1, 9, 10);
                M.canvas.level.figState[M.canvas.level.idx_octopus] = 2;
                M.canvas.level.figRes5[M.canvas.level.idx_octopus] = 300;
            }
            perlType = Perls.EMPTY_PERL;
            M.canvas.level.nextPerl();
        } else if (perlYPx + adjust > M.canvas.level.perls.getBottom() && perlSpdY > 0) {
            M.canvas.createBubbles(perlXPx, perlYPx);
            perlType = Perls.EMPTY_PERL;
            M.canvas.level.nextPerl();
        } else {
            // A figure hit ends the perl and requests the next one at once, before perl collisions
            // are tested.
            if (M.canvas.level.testFigureHit(perlXPx, perlYPx) != -1) {
                perlType = Perls.EMPTY_PERL;
                M.canvas.level.nextPerl();
                return;
            }
            // Collisions are probed at 1/6 and 2/6 of the velocity ahead; with perlSpdX -30 the
            // offsets are -5 and -10.
            int subdiv = 6;
            // levels 23 and 24 only test the farther step
            boolean skipNearTest = M.canvas.level.iLevelNum > 22 && M.canvas.level.iLevelNum < 25;
            if (!skipNearTest && M.canvas.level.perls.testPerl(perlX, perlY, perlSpdX / subdiv, perlSpdY / subdiv, perlType)) {
                // Unlike the other endings, nextPerl is not called here; the empty check at the
                // top of a later update requests it.
                perlType = Perls.EMPTY_PERL;
                perlSpd = 0;
            } else if (M.canvas.level.perls.testPerl(perlX, perlY, 2 * perlSpdX / subdiv, 2 * perlSpdY / subdiv, perlType)) {
                perlType = Perls.EMPTY_PERL;
                perlSpd = 0;
            }
        }
    }

    void update() {
        // The masks match the MIDP GameCanvas LEFT, RIGHT, UP, DOWN and FIRE _PRESSED bit values.
        playerMovingLeft = (C.keyStates & 4) != 0;
        playerMovingRight = (C.keyStates & 0x20) != 0;
        playerMovingUp = (C.keyStates & 2) != 0;
        playerMovingDown = (C.keyStates & 0x40) != 0;
        playerPressingAttack = (C.keyStates & 0x100) != 0;
        if (playerMovingRight && playerAngle < 170)
            playerAngle += 2;
        if (playerMovingLeft && playerAngle > 10)
            playerAngle -= 2;
        // A throw can start only while a perl is held and not yet moving.
        if (playerPressingAttack && perlType != Perls.EMPTY_PERL && perlSpd == 0)
            playerMode = 1;
        // Only when more than 10 pointer dots are shown, the delay drops by 30 per update; after
        // 101 updates (3000/30 plus the reset step) one dot is removed.
        if (playerPointer > 10) {
            if (playerPointerDelay > 0) {
                playerPointerDelay -= 30;
            } else {
                playerPointerDelay = 3000;
                playerPointer--;
            }
        }
        updatePerlMovement();
    }

    void drawCircle(Graphics g, int x, int y, int radius) {
        g.fillArc(x - radius / 2, y - radius / 2, radius, radius, 0, 360);
    }

    int getMaxPlayerFrames() {
        int maxFrame;

        if (playerMode == 1)
            maxFrame = 14;
        else
            maxFrame = 9;

        return maxFrame;
    }

    int getRealPerlYPos() {
        int dy = Resources.sprPerlsWidth / 2;
        int y = perlBaseYPx - dy;

        // Follows the hand during the throw; playerFrame 9 gives 9/3 = 3, so the perl sits 4 px
        // lower.
        if (playerMode == 1) {                    // throw animation offsets
            switch (playerFrame / 3) {
                case 2:
                case 4:
                    y++;
                    break;
                case 3:
                    y += 4;
                    break;
            }
        }

        return y;
    }

    void paintPlayerCharacter(Graphics g) {
        Sprite sprSas1 = Resources.sprSas1;

        // The throw runs frames 0..14, shown as sprite frames 0..4; idle runs 0..9, shown as
        // frames 0..1.
        if (playerMode == 1)
            sprSas1.setFrame(playerFrame / 3);
        else
            sprSas1.setFrame(playerFrame / 5);
        sprSas1.setPosition(playerXPx - sprSas1.getWidth() / 2, playerYPx);
        sprSas1.paint(g);
    }

    void paintTargeting(Graphics g) {
        int ps = 240 - Resources.sprPerlsWidth / 2;
        int pw = Resources.sprPointerWidth / 2;
        Sprite sprPointer = Resources.sprPointer;
        int stepPx = 12;
        int px, py;
        py = perlBaseYPx;
        // Perl values outside 0..6 fall back to pointer frame 7.
        int perlIdx = M.canvas.level.perls.getPerlVal(perlType);
        if (perlIdx < 0 || perlIdx > 6)
            perlIdx = 7;
        sprPointer.setFrame(perlIdx);
        // Dot i lies 12*(i+1) px from the perl base along the aim, with the product shifted right
        // by 8; drawing stops once a dot has reached y 0.
        for (int i = 0; i < playerPointer && py > 0; i++) {
            px = perlBaseXPx - ((stepPx * (i + 1) * Common.COS(playerAngle)) >> 8);
            py = perlBaseYPx - ((stepPx * (i + 1) * Common.SIN(playerAngle)) >> 8);

            // Dots past a wall are mirrored back across it, twice per side, to show up to two
            // bounces; with iTargetLeft 20, px 14 becomes 26.
            if (px < iTargetLeft) {
                px = iTargetLeft - (px - iTargetLeft);
            }
            if (px > iTargetRight) {
                px = iTargetRight - (px - iTargetRight);
            }
            if (px < iTargetLeft) {
                px = iTargetLeft - (px - iTargetLeft);
            }
            if (px > iTargetRight) {
                px = iTargetRight - (px - iTargetRight);
            }
            // A dot still left of the bound after folding is moved to y -100, off screen.
            if (px < iTargetLeft) {
                py = -100;
            }
            sprPointer.setPosition(px - pw, py - pw);
            sprPointer.paint(g);
        }
    }

    void paintPerl(Graphics g) {
        int drawRealPerlYPx = getRealPerlYPos();
        // The animation advances in paint, so the throw's launch below depends on paintPerl being
        // called each frame.
        if (playerFrame < getMaxPlayerFrames()) //draw animated
            ++playerFrame;
        else {
            // At the end of a throw the perl leaves from its base height along playerAngle, and
            // its speed becomes non-zero so updatePerlMovement starts moving it.
            if (playerMode == 1) {
                playerMode = 0;
                perlYPx = perlBaseYPx;
                perlY = (perlYPx << 4);
                perlSpd = 2;
                perlAngle = playerAngle;
                perlSpdX = -(Common.COS(perlAngle) / 2);
                perlSpdY = -(Common.SIN(perlAngle) / 2);
            }
            playerFrame = 0;
        }

        if (perlType != Perls.EMPTY_PERL) {
            int dr = Resources.sprPerlsWidth / 2;
            int perlYPos = perlYPx - dr;
            if (playerMode == 1) {
                perlYPos = drawRealPerlYPx;
            }
            int perlType2 = M.canvas.level.perls.getPerlVal(perlType);
            // The hundreds digit of perlType picks an overlay drawn on top of the base frame at
            // the same position.
            boolean pp1 = (perlType >= 600 && perlType < 700);
            boolean pp2 = (perlType >= 700 && perlType < 800);
            boolean pp3 = (perlType >= 800 && perlType < 900);

            int devFactor = 4;
            Sprite sprPerls = Resources.sprPerls;
            sprPerls.setFrame(perlType2);
            sprPerls.setPosition(perlXPx - dr, perlYPos);
            sprPerls.paint(g);

            if (pp1) {
                Sprite sprPtr = Resources.sprPtr;
                sprPtr.setPosition(perlXPx - dr, perlYPos);
                int aIdx = 12;
                // lRunCounter % 12 / 4 cycles the overlay through frames 0..2.
                sprPtr.setFrame(Math.abs((int) (C.lRunCounter % aIdx) / devFactor));
                sprPtr.paint(g);
            }
            if (pp2) {// 7xx
                sprPerls.setFrame(14);
                sprPerls.paint(g);
            }
            if (pp3) {
                sprPerls.setFrame(12);
                sprPerls.paint(g);
            }
            // A PERL_X3 leaves a bubble trail, spawned on every paint.
            if (perlType == Perls.PERL_X3) {
                M.canvas.createBubbles(perlXPx, perlYPx);
            }
        }
    }

    void paint(Graphics g) {
        // The pointer dots are drawn first so the character covers them; the perl itself is drawn
        // by paintPerl.
        paintTargeting(g);
        paintPlayerCharacter(g);
    }
}
