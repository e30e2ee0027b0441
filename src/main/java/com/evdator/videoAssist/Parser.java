/*
 * Scans free text for cue commands that begin with an asterisk and turns each recognised one into
 * a map of options, a filename and numbered text fields, which is handed to a registered callback.
 * Callers set a ParserCallback first, then call start with the text. start walks the text one
 * character at a time and cuts out one segment per unescaped line. It keeps only segments
 * beginning with *cam, *mp1, *mp2, *cg, *rec or *tts and splits each of them on single spaces.
 * Each accepted segment gets a new map and one synchronous callback, in text order.
 */
package com.evdator.videoAssist;

import java.util.HashMap;
import java.util.Map;

public class Parser {
    private static final boolean VERBOSE = false;
    public static final String TAG = "Parser";

    /**
     * Receives each parsed map; while it is null, start still parses but every result is
     * discarded.
     */
    private ParserCallback callback = null;

    /**
     * Example: the cue "*cam level 5 front" yields command=*cam, level=5 and front=true.
     */
    public void start( String database, String cue ) {
        // Index of the latest asterisk on the current line, or -1 when no segment is pending.
        int start   = -1;
        int current = 0;
        boolean escape = false;

        if( cue != null ) {
            for( int c=0; c<cue.length(); c++ ) {
                // A later asterisk on the same line replaces an earlier one, so only the last
                // command on a line is parsed.
                if( cue.charAt( c ) == '*' ) { //found new separation
                    start = c;
                }
                else if( cue.charAt( c ) == '\\' ) { //mark that the next line is separated by the new cue
                    // Only a backslash that ends its line (blanks aside) makes the next newline
                    // join the lines instead of ending the cue; one inside the line separates fields.
                    escape = cue.substring( c + 1 ).split( "\n", 2 )[0].trim().isEmpty();
                }
                else if( (cue.charAt( c ) == '\n')  ||          //or check for end of cue text
                        (c == (cue.length()-1)) ) {
                    // counter becomes the last index kept in the segment: the character before a
                    // newline, or the final character of the text.
                    int counter = 0;

                    if( (cue.charAt( c ) == '\n') ) { //if new line, check if escaped or not
                        // Example: "*cg a.png Hello \" followed by a newline and "World" becomes
                        // "*cg a.png Hello \ World" after condensing, so the joined line also
                        // starts field f2.
                        if( escape ) {
                            escape = false;
                            // Skipping this newline lets the segment run on into the next line;
                            // the condensing below turns the newline into a single space.
                            continue;
                        }
                        else {
                            counter = c - 1;
                        }
                    }
                    else {
                        counter = c;
                    }

                    // A segment needs an asterisk on its line and a counter above 0.
                    if( (start >= 0) && (counter > 0)) { //check if valid
                        String subcue = cue.substring (start, counter + 1 );

                        //condense whitespace into a single space
                        subcue = subcue.replaceAll( "\\s+", " " );

                        // startsWith also accepts longer words such as *camera; any other segment
                        // is ignored but still resets start below.
                        if( subcue.startsWith( "*cam" ) ||
                                subcue.startsWith( "*mp1" ) ||
                                subcue.startsWith( "*mp2" ) ||
                                subcue.startsWith( "*cg" ) ||
                                subcue.startsWith( "*rec" ) ||
                                subcue.startsWith( "*tts" ) ) {
                            //split cue into tokens
                            String token;
                            int len         = 0;
                            int start_token = 0;
                            // current is always 0, so text fields are numbered from f1.
                            int current_token = current + 1;
                            // Each of level, at, to, from, zoom, mix and page marks that the next
                            // token is that option's value; dash, once set, stops keyword matching
                            // for the rest of the segment.
                            boolean new_command = true;
                            boolean dash = false;
                            boolean level = false;
                            boolean at = false;
                            boolean to = false;
                            boolean from = false;
                            boolean zoom = false;
                            boolean mix = false;
                            boolean file = false;
                            boolean page = false;

                            Map <String, String> matchMap;

                            len = subcue.length();

                            if( subcue.startsWith("*tts") ) {
                                len = subcue.length();
                            }

                            matchMap = new HashMap<String, String>();

                            for( int i=0; i < len ; i++ ) {
                                // Condensing guarantees single spaces, so a token ends at each
                                // space or at the final character, which is then included.
                                if( (subcue.charAt( i ) == ' ') || (i==(len-1)) ) {
                                    if( subcue.charAt( i ) == ' ' ) {
                                        token = subcue.substring( start_token, i );
                                    }
                                    else {
                                        token = subcue.substring( start_token, i+1 );
                                    }

                                    if( new_command ) {
                                        // The first token is the command word, asterisk included.
                                        matchMap.put( "command", token );
                                        new_command = false;
                                    }
                                    else if( token.equals( "level" ) && !dash ) {
                                        level = true;
                                    } else if( level ) {
                                        matchMap.put( "level", token );
                                        level = false;
                                    } else if( token.equals( "at" ) && !dash ) {
                                        at = true;
                                    } else if( at ) {
                                        matchMap.put( "at", token );
                                        at = false;
                                    } else if( token.equals( "to" ) && !dash ) {
                                        to = true;
                                    } else if( to ) {
                                        matchMap.put( "to", token );
                                        to = false;
                                    } else if( token.equals( "from" ) && !dash ) {
                                        from = true;
                                    } else if( from ) {
                                        matchMap.put( "from", token );
                                        from = false;
                                    } else if( token.equals( "zoom" ) && !dash ) {
                                        zoom = true;
                                    } else if( zoom ) {
                                        matchMap.put( "zoom", token );
                                        zoom = false;
                                    } else if( token.equals( "mix" ) && !dash ) {
                                        // mix defaults to 6 when no value follows; the next token
                                        // overrides it unless that token is level, at, to, from,
                                        // zoom or mix.
                                        matchMap.put( "mix", "6" );
                                        mix = true;
                                    } else if( mix ) {
                                        matchMap.put( "mix", token );
                                        mix = false;
                                    } else if( token.equals( "on" ) && !dash ) {
                                        matchMap.put( "on", "true" );
                                    } else if( token.equals( "off" ) && !dash ) {
                                        matchMap.put( "off", "true" );
                                    } else if( token.equals( "front" ) && !dash ) {
                                        matchMap.put( "front", "true" );
                                    } else if( token.equals( "back" ) && !dash ) {
                                        matchMap.put( "back", "true" );
                                    } else if( token.equals( "loop" ) && !dash ) {
                                        matchMap.put( "loop", "true" );
                                    } else if( token.equals( "key" ) && !dash ) {
                                        matchMap.put( "key", "true" );
                                    } else if( token.equals( "video" ) && !dash ) {
                                        matchMap.put( "video", "true" );
                                    } else if( token.equals( "audio" ) && !dash ) {
                                        matchMap.put( "audio", "true" );
                                    } else if( token.equals( "open" ) && !dash ) {
                                        matchMap.put( "open", "true" );
                                    } else if( token.equals( "awbl" ) && !dash ) {
                                        matchMap.put( "awbl", "true" );
                                    } else if( token.equals( "ael" ) && !dash ) {
                                        matchMap.put( "ael", "true" );
                                    } else if( token.equals( "page" ) && !dash ) {
                                        page = true;
                                    } else if( page ) {
                                        matchMap.put( "page", token );
                                        page = false;
                                    } else if( !file ) {   //if this is the first non-reserved word we have encountered then it is the filename
                                        if( !token.equals("\\") ) { //a lone backslash is not a filename
                                            matchMap.put("filename", token);
                                            file = true;
                                        }
                                        else {
                                            dash = true;
                                        }
                                    } else { //other wise its text
                                        if (token.equals("\\")) {       //if escaped we need to move onto the next field
                                            // The field advances only if the current one already
                                            // has text, so leading or repeated backslashes never
                                            // leave empty fields; "*cg t.png Hi \ there" gives
                                            // f1=Hi and f2=there.
                                            if( matchMap.containsKey("f"+current_token)) {
                                                current_token = current_token + 1;
                                            }
                                        }
                                        else {                                   //otherwise keep going to concatenate the words
                                            if (matchMap.containsKey("f" + current_token)) {
                                                matchMap.put("f" + current_token, matchMap.get("f" + current_token) + " " + token);
                                            } else {
                                                matchMap.put("f" + current_token, token);
                                            }

                                            // After the first text word, later keywords such as on
                                            // or level are kept as plain text.
                                            dash = true;
                                        }
                                    }

                                    // The next token starts just after the space.
                                    start_token = i+1;
                                }
                            }

                            if (callback != null) {

                                // The map is built fresh for each segment, so the callback may
                                // keep it.
                                callback.callback(matchMap);
                            }

                        }

                        escape = false;
                        // Clearing start ends this segment, so a following line without an
                        // asterisk produces nothing.
                        start  = -1;
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier callback; passing null stops delivery of results.
     */
    public void setCallback(ParserCallback callback) {
        this.callback = callback;
    }

    /**
     * Keys are command, filename, option names such as level or loop (flags hold true) and text
     * fields f1, f2 and so on.
     */
    public interface ParserCallback {
        void callback(Map<String,String> matchMap);
    }
}
