/*
 * Mutable holder for ball and target coordinates and club; the constructor sets only the ball.
 */
package com.jalledor.golfgamealpha;

public class ShotSetup {
    public float ballX, ballY, targX, targY;
    public Club club;

    public ShotSetup(float bX, float bY) {
        ballX = bX;
        ballY = bY;
    }
}
