// Stand-in for the Nokia sound class of the same name; the game only declares an array of it.
package com.nokia.mid.sound;

public class Sound {
}
