package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers and by stand-ins SessionsComponentImpl; members as their callers use them.
public interface SessionsComponent {
}
