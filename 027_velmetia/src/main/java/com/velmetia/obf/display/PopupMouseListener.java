/*
 * Opens the wrapped popup menu at the pointer, relative to the clicked component, whenever a mouse
 * press or release is the platform's popup trigger.
 */
package com.velmetia.obf.display;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class PopupMouseListener extends MouseAdapter
{
     private final JPopupMenu popupMenu;
     
     public PopupMouseListener(JPopupMenu popupMenu)
     {
          this.popupMenu = popupMenu;
     }

     /**
      * Both press and release are checked because platforms differ on which of the two reports the
      * popup trigger.
      */
     @Override
     public void mousePressed(MouseEvent e)
     { 
          showPopupIfTriggered(e);
     }

     @Override
     public void mouseReleased(MouseEvent e)
     { 
          showPopupIfTriggered(e);
     }
     
     private void showPopupIfTriggered(MouseEvent e)
     {
          if (e.isPopupTrigger())
          {
               popupMenu.show(e.getComponent(), e.getX(), e.getY());
          }
     }
}
