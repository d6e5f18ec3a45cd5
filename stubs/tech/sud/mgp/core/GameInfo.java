// Stand-in for the third-party game SDK's GameInfo (that SDK is not used here): only the three
// fields that GameRuntime reads.
package tech.sud.mgp.core;

public class GameInfo {
    public int engine;
    public String eUrl;
    public String autUrl;
}
