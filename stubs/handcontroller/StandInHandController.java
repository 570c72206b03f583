/*
 * Stand-in for a telescope's hand controller on the far side of the Bluetooth serial link: a
 * device that can't be had here. It keeps its own clock (with GMT offset and DST byte) and
 * location, and answers the app's commands byte by byte as they arrive:
 *   'h'              -> hour, minute, second, month, day, year-2000, offset, dst, '#'
 *   'w'              -> lat deg, min, sec, N/S, lon deg, min, sec, E/W, '#'
 *   'H' + those 8    -> sets the clock, answers '#'
 *   'W' + those 8    -> sets the location, answers '#'
 * Tests and the start put its streams in place of the Robolectric socket's pipes.
 */
package handcontroller;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Calendar;

public class StandInHandController {
    private final ArrayDeque<Integer> replies = new ArrayDeque<>();
    private final int[] arguments = new int[8];
    private int command = 0;
    private int argumentCount = 0;
    /** The controller's local time less the JVM's clock. */
    private long clockShiftMillis;
    private int gmtOffset;
    private int dst;
    private int[] location;

    /** location: lat deg, min, sec, N/S (1 = south), lon deg, min, sec, E/W (1 = west). */
    public StandInHandController(Calendar clock, int gmtOffset, int dst, int[] location) {
        this.clockShiftMillis = clock.getTimeInMillis() - System.currentTimeMillis();
        this.gmtOffset = gmtOffset;
        this.dst = dst;
        this.location = location.clone();
    }

    public synchronized Calendar getClock() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + clockShiftMillis);
        return clock;
    }

    public synchronized int getGmtOffset() {
        return gmtOffset;
    }

    public synchronized int getDst() {
        return dst;
    }

    public synchronized int[] getLocation() {
        return location.clone();
    }

    private synchronized void receive(int b) {
        if (command == 'H' || command == 'W') {
            arguments[argumentCount++] = b;
            if (argumentCount < arguments.length) {
                return;
            }
            if (command == 'H') {
                setClock();
            } else {
                location = arguments.clone();
            }
            command = 0;
            reply('#');
        } else if (b == 'h') {
            Calendar clock = getClock();
            reply(clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND),
                    clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH), clock.get(Calendar.YEAR) - 2000,
                    gmtOffset, dst, '#');
        } else if (b == 'w') {
            reply(location);
            reply('#');
        } else if (b == 'H' || b == 'W') {
            command = b;
            argumentCount = 0;
        }
    }

    private void setClock() {
        Calendar clock = Calendar.getInstance();
        clock.clear();
        clock.set(arguments[5] + 2000, arguments[3] - 1, arguments[4], arguments[0], arguments[1], arguments[2]);
        clockShiftMillis = clock.getTimeInMillis() - System.currentTimeMillis();
        gmtOffset = arguments[6];
        dst = arguments[7];
    }

    private void reply(int... bytes) {
        for (int b : bytes) {
            replies.add(b & 0xFF);
        }
        notifyAll();
    }

    /** What the app reads: the replies, in order. */
    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                synchronized (StandInHandController.this) {
                    return replies.size();
                }
            }

            @Override
            public int read() {
                synchronized (StandInHandController.this) {
                    while (replies.isEmpty()) {
                        try {
                            StandInHandController.this.wait();
                        } catch (InterruptedException e) {
                            return -1;
                        }
                    }
                    return replies.poll();
                }
            }
        };
    }

    /** Where the app writes its commands. */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                receive(b & 0xFF);
            }
        };
    }
}
