import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Only slot 0 exists; any other slot number throws an out of bounds exception, which is not
 * caught.
 */
public final class SoundPlayer // sound controller class
{
  // audio input & player streams
  InputStream[] streams = null;
  Player[] players = null;

  // init audio streams & players
  public SoundPlayer()
  {
    players = new Player[1];
    streams = new InputStream[1];
  }

  // load sound file
  // String – file name
  // boolean – is Midi file
  // boolean – looping on (true) or off (false)
  // int – player slot
  final void loadSound(String fName, boolean isMidi, boolean isLooping, int no)
  {
    try
    {
      streams[no] = getClass().getResourceAsStream(fName);
      if (isMidi)
      {
        players[no] = Manager.createPlayer(streams[no],
            "audio/midi");
      }
      else
      {
        players[no] = Manager.createPlayer(streams[no],
            "audio/x-wav");
      }
      players[no].realize();
      if (isLooping)
      {
        // -1 loops without end; the count has to be set before start.
        players[no].setLoopCount(-1);
      }
      else
      {
        players[no].setLoopCount(1);
      }
      players[no].prefetch();
    }
    catch (MediaException e)
    {
      System.out.println("ERROR: chargement " + fName);
    }
    catch (IOException e)
    {
      System.out.println("ERROR: chargement " + fName);
    }
  }

  // play sound file
  // int – file id
  final void play(int fileID)
  {
    try
    {
      // A slot that loadSound could not fill stays null and plays nothing.
      if (players[fileID] != null)
        players[fileID].start();
    }
    catch (MediaException e)
    {
    }
  }

  // stop sound file
  // int – file id
  final void stop(int fileID)
  {
    try
    {
      if (players[fileID] != null)
        players[fileID].stop();
    }
    catch (MediaException e)
    {
    }
  }
}
