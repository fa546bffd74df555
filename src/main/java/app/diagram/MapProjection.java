package app.diagram;

// Converts an angle and a radius around a center into screen coordinates
public final class MapProjection {

    /**
     * Angle in degrees; 0 points left of the center, and positive angles swing downward in screen
     * coordinates, where y grows downward.
     */
    static public Toolkit.Point projectToScreen(
            double angle, double viewX, double viewY, double viewRadius) {

        double angleInRadians = angle * Math.PI / 180.0;

        Toolkit.Point point = new Toolkit.Point();
        point.x = (int) (viewX - (viewRadius * Math.cos(angleInRadians)));
        point.y = (int) (viewY + (viewRadius * Math.sin(angleInRadians)));

        return point;
    }
}
