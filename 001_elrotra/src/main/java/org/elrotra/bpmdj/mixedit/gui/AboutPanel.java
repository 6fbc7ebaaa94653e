/*
 * Builds a scrollable about screen: a fixed-size logo placed next to a TextFlow that collects
 * titled sections in the order they are added. The constructor sets the bold header font first. It
 * then appends the inline sections, followed by sections read from bundled text resources. Only
 * after that does it wrap the flow in a width-fitting ScrollPane beside the logo. addSection and
 * addDocument both append to the one shared flow, so call order fixes display order.
 */
package org.elrotra.bpmdj.mixedit.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;

public class AboutPanel extends ContentView{

	/**
	 * Every section goes into this flow. The ScrollPane shows it only once the constructor hands
	 * it over.
	 */
	private final TextFlow textFlow = new TextFlow();
	/**
	 * Every header reads this field, so it must be assigned before the first addSection call.
	 */
	Font font;

	public void addDocument(String header, String target, String file){
		// The resource is resolved from the classpath root; for example, file "lgpl" becomes
		// "/lgpl.txt".
		final InputStream stream = AboutPanel.class.getResourceAsStream("/"+file+".txt");
		final InputStreamReader ir = new InputStreamReader(stream);		
		BufferedReader br = new BufferedReader(ir);
		// The target text is folded into the title, giving for example "LGPL (applicable to ...)".
		header= header+" (applicable to "+target+")";
		StringBuilder sb = new StringBuilder();
		try{
			// Each line gets '\n' appended again. On an IOException the lines read so far are kept
			// and the section is still added.
			for (String line;(line=br.readLine())!=null;){
				sb.append(line);
				sb.append('\n');
			}
		}catch (IOException e){
			e.printStackTrace();
		}
		addSection(header, sb.toString());
	}

	public AboutPanel(MainWindow window) {
		super(window);
		final HBox inner = new HBox(5);
		// The logo comes through the weak-reference icon cache and is scaled to 128x128. The view
		// then fits it to 128 wide, keeping its ratio.
		final Image image = LabelFactory.resize(IconLoader.load("logo"), 128,128);
		final ImageView logo = new ImageView(image);
		logo.setPreserveRatio(true);
		logo.setFitWidth(128);
		logo.setSmooth(true);
		inner.setAlignment(Pos.TOP_LEFT);
		final Font defaultFont = Font.getDefault();
		// Bold variant of the platform default font at the same size, used for every section
		// header.
		font = Font.font(defaultFont.getName(),FontWeight.BOLD, defaultFont.getSize());
		addSection(String.format("BpmDj %1s","v4.9.1"),
				"© Sam Mercer - all rights reserved\n"+
				"Contact: support@bpmdj.example\n"+
				"http://bpmdj.example/");		
		addSection("Created by","• Sam Mercer\n" +
				"• Lena Ortiz");
		addSection("Special thanks to",
				"• Tom Hale - beta testing Android\n"+
				"• Ivo Brandt - beta testing Windows\n"+
				"• Piet Janssen, Ruben Dorsey - mac beta testing\n"+
				"• Marc Leroy (Zedmix) - beta testing, french translation\n"+
				"• Claire Dubois - french translation\n"+
				"• Luca Moretti - beta testing\n"+
				"• Karl Weber - hardware\n"+
				"• Tranzo - demotracks (See http://tracks.example/user/demo).\n"+
				"• Omar Haddad - JNI - Lame link\n");
		addSection("Licenses", "• Demotracks (CC-SA-3.0)\n" +
				"• Javazoom (LGPL)\n"+
				"• JAudioTagger (LGPL)\n"+
				"• Protobuf JavaMe (Apache License 2.0)\n"+
				"• Nullwire Remote Stacktrace (Free)\n"+
				"• Lame 3.99.5 (LGPL)");	
		addDocument("BpmDj License","v4.9.1", "bpmdj");
		addDocument("LGPL", "JLayer (http://www.javazoom.net/javalayer/javalayer.html) and JAudiotagger (http://www.jthink.net/jaudiotagger/)","lgpl");
		addDocument("Apache 2.0", "Proto2javame (http://code.google.com/p/protobuf-javame/)","apache2_pb");
		
		// setFitToWidth makes the text wrap at the scroller width instead of growing sideways.
		// Hgrow ALWAYS gives the scroller all width left over after the logo.
		final ScrollPane scroller = new ScrollPane();
		scroller.setContent(textFlow);
		scroller.setFitToWidth(true);
		inner.getChildren().addAll(logo, scroller);
		HBox.setHgrow(scroller, Priority.ALWAYS);
		setContentNode(inner);
	}

	/**
	 * Each section is a white bold header ending in one newline and a gray body ending in two,
	 * which leaves a blank line before the next header.
	 */
	private void addSection(String header, String content) {
		Text head = new Text(header+"\n");
		head.setFont(font);
		head.setFill(Color.WHITE);
		Text body = new Text(content+"\n\n");
		body.setFill(Color.GRAY);
		textFlow.getChildren().addAll(head,
				body);
	}

}
