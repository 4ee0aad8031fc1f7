package org.tensorflow.lite.nnapi;

/**
 * Stand-in for TensorFlow Lite's NNAPI delegate: the stand-in Interpreter runs on the CPU, so
 * close() has nothing to release.
 */
public class NnApiDelegate {
    public void close() {
    }
}
