/*
 * Breaks a message into lines no wider than a pixel limit for a given BitmapFont. splitWords cuts
 * the text into words that keep their trailing space or newline. wrapText packs those words into
 * lines by measuring each candidate line, and breakWord splits any single word too wide to fit. A
 * newline at the end of a word always ends the line.
 */
import java.util.Vector;

// Utilities to wrap text to a max width using a BitmapFont.
public final class TextWrapper {

private static Vector splitWords(String message){

	//set up
	String mainString;
	mainString = message.trim(); //this is to make sure we have no leading or trailing spaces
	Vector guess = new Vector();
	int previousBreak = 0;
	int count;
	for(count = 0; count < mainString.length(); count++){
		// Each delimiter stays on its word, so "a b\nc" gives "a ", "b\n" and "c"; wrapText uses
		// the trailing newline to force a break.
		if((mainString.charAt(count) == ' ') || (mainString.charAt(count) == '\n')){
			guess.addElement(mainString.substring(previousBreak, count + 1));
			previousBreak = count + 1;
		}
	}
	guess.addElement(mainString.substring(previousBreak, mainString.length()));
	return guess;
}

private static Vector breakWord(int max, String broken, BitmapFont font){
	
	int lastBreak = 0, w, lastIndexOfPeriod, lastIndexOfAt;
	Vector resultChunks = new Vector(); 
	// Grows the current chunk one character at a time; on overflow it cuts after the last '@' in
	// the chunk, otherwise after the last '.', otherwise just before the character that caused the
	// overflow.
	for (int count = 0; count <= broken.length(); count++){
		w = font.stringWidth(broken.substring(lastBreak, count));
		if (w > max){
			lastIndexOfPeriod = broken.lastIndexOf('.', count - 1);
			lastIndexOfAt = broken.lastIndexOf('@', count - 1);
			if (lastIndexOfAt >= lastBreak){ //break stuff by @
				resultChunks.addElement(broken.substring(lastBreak, lastIndexOfAt + 1));
				lastBreak = lastIndexOfAt + 1;
			}
			else if (lastIndexOfPeriod >= lastBreak){ //break stuff by periods
				resultChunks.addElement(broken.substring(lastBreak, lastIndexOfPeriod + 1));
				lastBreak = lastIndexOfPeriod + 1;
			}
		
			else{
				resultChunks.addElement(broken.substring(lastBreak, count - 1));
				lastBreak = count - 1;
			}
		}
	}
	resultChunks.addElement(broken.substring(lastBreak, broken.length()));
	return resultChunks;
	
}

public static String[] wrapText(int maxWidth, String message, BitmapFont font){

	//space hogs
	String newline = "";
	int wordsOnLine = 0;
	Vector chunks = null;
	int l;

	//set up
	Vector guess = splitWords(message);
	Vector output = new Vector();

	for (int count=0;count<guess.size();count++){		
		// If the line already has words, it is flushed and count-- retries the same word on an
		// empty line; only a word too wide on its own goes to breakWord.
		if (font.stringWidth(newline + ((String)guess.elementAt(count)))>maxWidth){ 				
			if (wordsOnLine==0){
				chunks = breakWord(maxWidth, newline + ((String)guess.elementAt(count)), font);
				for (l=0;l<chunks.size()-1;l++){
					output.addElement(((String)chunks.elementAt(l)).trim());
				}
				// The last chunk becomes the current line so that following words can join it.
				newline = (String)chunks.elementAt(chunks.size()-1);
				wordsOnLine++;
				if (newline.endsWith("\n")){
					output.addElement(newline.trim()); newline=""; wordsOnLine=0;
				}
			}
			else {
				newline.trim();
				output.addElement(newline.trim());
				newline="";
				wordsOnLine=0;
				count--;
			}
		}
		else {
			newline+=(String)guess.elementAt(count);
			wordsOnLine++;
			if (((String)guess.elementAt(count)).length()>0){
				if (((String)guess.elementAt(count)).charAt(((String)guess.elementAt(count)).length()-1)=='\n'){ 
					output.addElement(newline.substring(0,newline.length()-1).trim()); newline=""; wordsOnLine=0;
				}
			}
		}
	}
	// The final line is always added, so the result has at least one entry, which may be empty.
	output.addElement(newline.trim());
	String[] returnval = new String[output.size()];
	for (l=0;l<output.size();l++)
		returnval[l]=(String)output.elementAt(l);
	return returnval;
}

private TextWrapper(){}

}
