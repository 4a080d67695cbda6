/*
 * Builds CardTemplateData and CoverTemplateData from the SAX events of a template document. A
 * Covers or Cards start tag sets a section flag and creates that data object once. Inside a
 * section, a start tag for Images, Titles, Texts, Audios or CardArea creates a pending element
 * object. Apart from CardArea, it also raises a counter, and it fills any rect_left, rect_top,
 * rect_right and rect_bottom attributes. The matching end tag adds the pending object to its list,
 * or sets it as the card area, and clears the reference so the next element gets a new object.
 */
package com.jaldetec.babycard_free.io;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlReadHandler extends DefaultHandler {
	
	/**
	 * True between the Covers start and end tags; it decides that an Images tag belongs to the
	 * cover lists.
	 */
	private boolean mb_Cover = false;
	/**
	 * True between the Cards start and end tags; it routes Images to the card lists.
	 */
	private boolean mb_Card = false;
	/**
	 * Created at the first Covers tag and reused by later ones, so repeated Covers sections add to
	 * the same lists and counters.
	 */
	private CoverTemplateData m_covertemplate_data = null;
	/**
	 * The element being read: set at its start tag, handed to the data object at its end tag, then
	 * cleared.
	 */
	private CoverTemplateData.Images m_covertemplate_images =null;
	private CoverTemplateData.Titles m_covertemplate_titles = null;
		
	private CardTemplateData m_cardtemplate_data = null;
	private CardTemplateData.CardArea m_cardtemplate_cardArea=null;
	private CardTemplateData.Audios m_cardtemplate_audios=null;
	private CardTemplateData.Images_card m_cardtemplate_images=null;
	private CardTemplateData.Texts m_cardtemplate_texts=null;
	
	/**
	 * Null when the document had no Covers element.
	 */
	public CoverTemplateData getCoverdata(){
		
		return m_covertemplate_data;
		
	}
	
	public CardTemplateData getCarddata(){
		
		return m_cardtemplate_data;
		
	}

	//Called at the start of the document
	@Override     
    public void startDocument() throws SAXException {
		        
	}
	
	@Override     
    public void endDocument() throws SAXException {
		        		        
	}

	//Called each time a start tag is found
	@Override
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		String attsData = null;
		
		// The cover chain here and the card chain below are separate ifs, so each start tag is
		// tested against both. An Images tag outside both sections matches neither and is ignored.
		if(localName.equals("Wrap")){
			
		}else if(localName.equals("Covers")){
			
			mb_Cover = true;
			if(m_covertemplate_data==null){
				m_covertemplate_data = new CoverTemplateData();
			}
			
		} else if(localName.equals("Images") && mb_Cover){
			
			if(m_covertemplate_images == null){
				// Images is a non-static inner class, so each instance is created through the
				// owning data object.
				m_covertemplate_images = m_covertemplate_data.new Images();
			}
			
			// The counter rises at the start tag and the list grows at the end tag, so they agree
			// once the element closes. TemplateData relies on this when it calls get(i) up to the
			// counter.
			m_covertemplate_data.counter_cover_img++;
			attsData=atts.getValue("rect_left");
			if(attsData != null){
				// Integer.parseInt throws NumberFormatException for a value like "12.5", which
				// ends the parse. An absent attribute leaves the field as it was.
				m_covertemplate_images.rect_left = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_top");
			if(attsData != null){
			    m_covertemplate_images.rect_top = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_right");
			if(attsData != null){
			    m_covertemplate_images.rect_right = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_bottom");
			if(attsData != null){
			    m_covertemplate_images.rect_bottom = Integer.parseInt(attsData);
			}
			
		} else if(localName.equals("Titles") && mb_Cover){
			
			if(m_covertemplate_titles == null){
				m_covertemplate_titles = m_covertemplate_data.new Titles();
			}
			
			m_covertemplate_data.counter_cover_titles++;
			
			attsData=atts.getValue("rect_left");
			if(attsData != null){
			    m_covertemplate_titles.rect_left = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_top");
			if(attsData != null){
			    m_covertemplate_titles.rect_top = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_right");
			if(attsData != null){
			    m_covertemplate_titles.rect_right = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_bottom");
			if(attsData != null){
			    m_covertemplate_titles.rect_bottom = Integer.parseInt(attsData);
			}						
		}
		
		// This is a new if rather than else-if, so card tags are still examined after the cover
		// chain above.
		if(localName.equals("Cards")){	
			mb_Card = true;
			if(m_cardtemplate_data==null){
				m_cardtemplate_data = new CardTemplateData();
			}
		} else if(localName.equals("CardArea") && mb_Card){
			// CardArea has no counter; only one area object is kept per data object.
			if(m_cardtemplate_cardArea == null){
				m_cardtemplate_cardArea = m_cardtemplate_data.new CardArea();
			}
			attsData=atts.getValue("rect_left");
			if(attsData != null){
			   m_cardtemplate_cardArea.rect_left = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_top");
			if(attsData != null){
			  m_cardtemplate_cardArea.rect_top = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_right");
			if(attsData != null){
			  m_cardtemplate_cardArea.rect_right = Integer.parseInt(attsData);
			}
			
			attsData=atts.getValue("rect_bottom");
			if(attsData != null){
			  m_cardtemplate_cardArea.rect_bottom = Integer.parseInt(attsData);
			}
		} else if(localName.equals("Images") && mb_Card){
				
				if(m_cardtemplate_images == null){
					m_cardtemplate_images = m_cardtemplate_data.new Images_card();
				}
				
				// Same counter-then-add pairing as the cover images, here for the card list.
				m_cardtemplate_data.counter_card_img++;
				attsData=atts.getValue("rect_left");
				if(attsData != null){
					m_cardtemplate_images.rect_left = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_top");
				if(attsData != null){
				    m_cardtemplate_images.rect_top = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_right");
				if(attsData != null){
				    m_cardtemplate_images.rect_right = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_bottom");
				if(attsData != null){
				    m_cardtemplate_images.rect_bottom = Integer.parseInt(attsData);
				}
				
		} else if(localName.equals("Texts") && mb_Card){
				
				if(m_cardtemplate_texts == null){
					m_cardtemplate_texts = m_cardtemplate_data.new Texts();
				}
				
				m_cardtemplate_data.counter_card_text++;
				
				attsData=atts.getValue("rect_left");
				if(attsData != null){
				    m_cardtemplate_texts.rect_left = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_top");
				if(attsData != null){
				    m_cardtemplate_texts.rect_top = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_right");
				if(attsData != null){
				    m_cardtemplate_texts.rect_right = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_bottom");
				if(attsData != null){
				    m_cardtemplate_texts.rect_bottom = Integer.parseInt(attsData);
				}						
	    } else if(localName.equals("Audios") && mb_Card){
				
				if(m_cardtemplate_audios == null){
					m_cardtemplate_audios = m_cardtemplate_data.new Audios();
				}
				
				// The audio counter feeds mCardAudNum in TemplateData.
				m_cardtemplate_data.counter_card_audio++;
				
				attsData=atts.getValue("rect_left");
				if(attsData != null){
				    m_cardtemplate_audios.rect_left = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_top");
				if(attsData != null){
				    m_cardtemplate_audios.rect_top = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_right");
				if(attsData != null){
				    m_cardtemplate_audios.rect_right = Integer.parseInt(attsData);
				}
				
				attsData=atts.getValue("rect_bottom");
				if(attsData != null){
				    m_cardtemplate_audios.rect_bottom = Integer.parseInt(attsData);
				}						
	    }
			  
	}
	
	//Called each time an end tag is found
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if(localName.equals("Wrap")){
			
		}else if(localName.equals("Covers")){
			
			// Clearing the flag closes the section, so later Images and Titles tags no longer
			// reach the cover lists.
			mb_Cover = false;
			
		}else if(localName.equals("Images") && mb_Cover){
						
			// Adds the object filled at the start tag; the field is then nulled so the next Images
			// tag creates a fresh object instead of overwriting this one.
			m_covertemplate_data.mCoverImages.add(m_covertemplate_images);
			m_covertemplate_images = null;
						
		}else if(localName.equals("Titles") && mb_Cover){
						
			m_covertemplate_data.mCoverTitles.add(m_covertemplate_titles);
			m_covertemplate_titles = null;						
		}
		
		if(localName.equals("Cards")){	
			 mb_Card = false;
		}else if(localName.equals("CardArea")&&mb_Card){
			 // A later CardArea replaces this one rather than adding to a list.
			 m_cardtemplate_data.mCardArea = m_cardtemplate_cardArea;
			 m_cardtemplate_cardArea = null;			
		} else  if(localName.equals("Images")&&mb_Card){
			 // Same tag name as the cover Images branch; mb_Card selects the card list instead.
			 m_cardtemplate_data.mCardImages.add(m_cardtemplate_images);
			 m_cardtemplate_images = null;			
		} else  if(localName.equals("Audios")&&mb_Card){
			 m_cardtemplate_data.mCardAudios.add(m_cardtemplate_audios);
			 m_cardtemplate_audios = null;			
		}else  if(localName.equals("Texts")&&mb_Card){
			 m_cardtemplate_data.mCardTexts.add(m_cardtemplate_texts);
			 m_cardtemplate_texts = null;			
		}
		
		if (qName.equals("Covers")) {

		} else if (qName.equals("Images") && mb_Cover) {
		    
		}else if (qName.equals("Titles") && mb_Cover) {						
		    
		} 			
		
		if (qName.equals("Cards")) {

		} else if (qName.equals("Images") && mb_Card) {
						
		} else if (qName.equals("Audios") && mb_Card) {
						
		} else if (qName.equals("Texts") && mb_Card) {
						
		} 
	}	
	
	//Called when tag characters are found
	@Override
	public void characters(char[] ch, int start, int length) {	
	}
	
}
