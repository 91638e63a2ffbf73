/*
 * Runs as a background worker that turns incoming text messages into updates on the control
 * panel's screen. A caller invokes signal() once for each expected reply, and run() consumes one
 * such permit before each blocking receive on the panel's message connection. Replies whose first
 * character is '1' are dispatched on their third character: 'Q' or 'E' carries a full status of
 * sensor readings and switch states, 'M' carries a notification, and any other code is logged as
 * unknown. The pending-signal counter is guarded by this object's monitor. commandDone carries an
 * 'E' reply from parsing to the confirmation alert shown at the end of the same pass.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Ticker;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

final class MessageReceiver implements Runnable {

/** Единицы измерения текущего датчика */
private String unit;
/** Счётчик сигналов */
private int pendingSignals;
/** Завершение команд */    
private boolean commandDone;
/** Панель управления */
private final MHControlPanel panel;

/** Конструктор */
MessageReceiver(final MHControlPanel controlPanel) {
		panel = controlPanel;
		pendingSignals = 0;
		
}

/** Метод потока */
public final void run() {
		// panel.done is rechecked only between messages, because receive() below blocks until
		// something arrives.
		while (!panel.done) {
			    synchronized (this) {
				        
				        // A loop with no pending signal sleeps here until signal() calls notify(),
				        // so each receive matches one signal.
				        if (pendingSignals == 0) { 
					       try { wait(); } 
					       catch (Exception e) { }
				        }   
				        --pendingSignals;
				}
				
				 try {
						 Message message = panel.messageConnection.receive();
						 
						 if (message instanceof TextMessage) {
		           	  TextMessage tm = (TextMessage) message;
						      String responseText = tm.getPayloadText();
						   	
		         	  // The length check makes charAt(2) valid; shorter texts, or texts not
		         	  // starting with '1', go to the else branch at the end.
		         	  if (responseText.length() > 2 && responseText.charAt(0) == '1') {  // [действие]
						      	
						      	switch (responseText.charAt(2)) { // [режим анализа]
					         		
						      		case 'Q':
						      		case 'E':	
						      			
						      			// Only a reply of exactly 56 characters is parsed; any
						      			// other length leaves the old readings on screen and shows
						      			// an error ticker.
						      			if (responseText.length() == 56) { // всё нормально
						      				
						      					MHControlPanel.saveJournal(2, "Получен ответ на команду ОПРОС");
						      					
						      	  			for (int i = 0; i != MHControlPanel.getSensorCount(panel); i++) {	  				
				  
				                  // Sensor type codes 1, 2 and 3 select the unit suffix, and any
				                  // other code gets a single space.
				                  switch (MHControlPanel.getSensorTypes(panel)[i]) {
							                case 1: {
							                	unit = new String("°C");
							                	break;
							                }
							                case 2:  {	                	
							                	unit = new String("%");
							                	break;
							                } 
							                case 3: { 
							                	unit = new String("мм рт.ст.");
							                	break;
							                } 
							                default: {
							                	unit = new String(" ");
              	  		        }
                    	}
				            		
				         	    	// Each sensor takes a 4-character field with a 5-character
				         	    	// stride: sensor 0 reads indices 6–9, and sensor 1 reads
				         	    	// indices 11–14.
				         	    	MHControlPanel.getSensorItems(panel)[i].setText(responseText.substring(6+i*5, 10+i*5) + unit);				         	  	  		
				    	  		  }	 
				    	  		  
				    	  		  // The switch list is cleared and rebuilt from scratch so that
				    	  		  // its icons match this reply.
				    	  		  MHControlPanel.getControlList(panel).deleteAll();
				    	  		
				    	  		  for (int i = 0; i != MHControlPanel.getSwitchCount(panel); i++) {
				    	  		  	         				    	  	
				    	  	 	    // Switch states sit every second character from index 46, at
				    	  	 	    // indices 46, 48 … 54 for switches 0–4. Index 56 for switch 5
				    	  	 	    // reaches the end of the text, so that switch and any later
				    	  	 	    // one get ' ' and show the error icon.
				    	  	 	    switch (46+(i<<1) < responseText.length() ? responseText.charAt(46+(i<<1)) : ' ') { // в ответе 5 выключателей
				    	  	 	    		case '1':
				    	  	 	    			MHControlPanel.getSwitchIcons(panel)[i] = MHControlPanel.getPowerOnIcon(panel);			    	  	 	    		 		
				    	  	 	    			break;
				    	  	 	    		case '0':
				    	  	 	    			MHControlPanel.getSwitchIcons(panel)[i] = MHControlPanel.getPowerOffIcon(panel);
				    	  	 	    			break;
				    	  	 	    		default:
				    	  	 	    			MHControlPanel.getSwitchIcons(panel)[i] = MHControlPanel.getErrorIcon(panel);
				    	  	 	    }
				    	  	 	  MHControlPanel.getControlList(panel).append(MHControlPanel.getSwitchNames(panel)[i], MHControlPanel.getSwitchIcons(panel)[i]);
				            	} 
				    	  		
				    	      	// Only an 'E' reply raises the flag that triggers the "commands
				    	      	// done" alert below.
				    	      	if (responseText.charAt(2) == 'E') commandDone = true;  // ответ после выполнения команд
				    	    	  MHControlPanel.setOutputsChanged(panel, false);
				    	    	  
				    	    	  AlertType.INFO.playSound(MHControlPanel.getDisplay(panel));
						      			  
				    	  		  }
				    	  		  
				    	  		  else {
					      			MHControlPanel.setTicker(panel, new Ticker("Ошибка приёма ответа, повторите запрос"));
					      			MHControlPanel.saveJournal(1, "Ошибка приёма ответа");
					      			MHControlPanel.getMainForm(panel).setTicker(MHControlPanel.getTicker(panel));
				    	  		  }				      			
				    	  		  
						      	  break;
						      	case 'M': // сообщение-уведомление
						      	 	// The notification body starts at index 9 and is both
						      	 	// journaled and shown in the ticker.
						      	 	if (responseText.length() > 9) {
						      		MHControlPanel.saveJournal(2, responseText.substring(9, responseText.length()));
						      			MHControlPanel.setTicker(panel,new Ticker(responseText.substring(9, responseText.length())));
				      				MHControlPanel.getMainForm(panel).setTicker(MHControlPanel.getTicker(panel));
				      				AlertType.WARNING.playSound(MHControlPanel.getDisplay(panel));
				      			}
				           	else {
				      				MHControlPanel.setTicker(panel, new Ticker("Ошибка приёма сообщения-уведомления"));
				      				MHControlPanel.saveJournal(1, "Ошибка приёма ответа");
				      			    											
			      					MHControlPanel.getMainForm(panel).setTicker(MHControlPanel.getTicker(panel));
			      					AlertType.ERROR.playSound(MHControlPanel.getDisplay(panel));
				      			}
		            	
						      		break;	      		
		            	default: //не в соответствии с протоколом || сбой
        	    	  
        	    	  		// The whole raw text is logged and shown, so the unrecognised mode
        	    	  		// character can be seen.
        	    	  		MHControlPanel.saveJournal(1, "Получено сообщение неизвестного формата: " + responseText);
        	    	  	  MHControlPanel.setTicker(panel, new Ticker("Получено сообщение неизвестного формата: " + responseText));
        	    	  	  MHControlPanel.getMainForm(panel).setTicker(MHControlPanel.getTicker(panel));
        	    	  
        	    	  	  AlertType.ERROR.playSound(MHControlPanel.getDisplay(panel));	
		      		}
		      	} else {
							// формат сообщения не поддерживается этой версией программы
		      		MHControlPanel.setTicker(panel, new Ticker("Невозможно обработать принятое сообщение - обновите версию программы с www.updates.example"));
		      		// A received message that is not a TextMessage skips all of this handling, but
		      		// it still uses up one signal.
		      		MHControlPanel.getMainForm(panel).setTicker(MHControlPanel.getTicker(panel)); 
		      		
		      		AlertType.ERROR.playSound(MHControlPanel.getDisplay(panel));	      		
						}
							
	  	    // The main form is shown after every text reply, and the alert below may then cover it
	  	    // for 2000 ms.
	  	    MHControlPanel.getDisplay(panel).setCurrent(MHControlPanel.getMainForm(panel));	   
		   			    
		   			if (commandDone) {
		   				  Alert alert = new Alert("Сообщение");
							  alert.setType(AlertType.INFO);
                      	  alert.setTimeout(2000);
                      	  alert.setString("Команды выполнены");
                     	  MHControlPanel.getDisplay(panel).setCurrent(alert);
                     	  // Clearing the flag shows the alert only once for each 'E' reply.
                     	  commandDone = false;
		   			}
		   			
		   		} // Конец if
				} catch (IOException e) {
						// The signal for this attempt is already consumed, so the user has to
						// request again, as the ticker says.
						MHControlPanel.setTicker(panel, new Ticker("Ошибка приёма ответа, повторите запрос"));
						MHControlPanel.saveJournal(1, "Ошибка приёма ответа");
						MHControlPanel.getMainForm(panel).setTicker(MHControlPanel.getTicker(panel));
				}
		}
}

/** Добавление сигнала */
public final synchronized void signal() {
		// Each call allows exactly one more receive in run(), and notify() wakes the worker if it
		// is waiting.
		pendingSignals++; 
		notify();
}
} // Конец MessageReceiver
