// Stand-in for Flywheel's Instancer (dev.engine_room.flywheel.api.instance): creates instances of one model.
package dev.engine_room.flywheel.api.instance;

public interface Instancer<I extends Instance> {
    I createInstance();
}
