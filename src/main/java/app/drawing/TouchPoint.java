package app.drawing;

public class TouchPoint {
    public float x;
    public float y;
    public long time;
    public float pressure;

    public TouchPoint(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
        this.pressure = 0.00f;

    }

    private float distanceTo(TouchPoint tp) {
        return (float) Math.sqrt(Math.pow(x - tp.x, 2) + Math.pow(y - tp.y, 2));
    }

    public void set(TouchPoint tp) {
        this.x = tp.x;
        this.y = tp.y;
        this.time = tp.time;
        this.pressure = tp.pressure;

    }

    /**
     * Distance over elapsed time, for example 30 apart and 10 later gives 3. A negative result,
     * when tp is later, becomes 0. Equal times divide by zero in float.
     */
    public float speedTo(TouchPoint tp) {
        return (distanceTo(tp) / (this.time - tp.time)<0)? 0: distanceTo(tp) / (this.time - tp.time);
    }

    @Override
    public String toString() {
        return "x:" + x + " y:" + y + " ressure:" + pressure;
    }

    public TouchPoint(float x, float y, long time, float pressure) {
        this.x = x;
        this.y = y;
        this.time = time;
        this.pressure = pressure;
    }

    public TouchPoint() {
        this.x = 0;
        this.y = 0;
        this.time = 0;
        this.pressure = 0;
    }
}
