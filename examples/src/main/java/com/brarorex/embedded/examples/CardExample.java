/*
 * Runs the host side of the USB HID card reader plug-in. It starts the plug-in and scans every USB
 * bus for a device whose ids match a VendorID/ProductID pair in UsbHidProvider's properties. If
 * one is found, it builds the terminal factory named by TerminalFactory.HID and waits for cards in
 * a loop. Each card goes to UsbHidCardServiceProvider; for accepted cards the factory named by
 * SmartCardServiceFactory.HID prints their auth infos and unique ids. The program then waits until
 * the card is removed. The plug-in is stopped in a finally block, and the terminal is closed once
 * the loop ends.
 */
package com.brarorex.embedded.examples;

import biz.brarorex.pcng.ext.device.fb.aip.card.UsbHidCardPlugin;
import biz.brarorex.pcng.ext.device.fb.aip.card.UsbHidCardServiceProvider;
import biz.brarorex.pcng.ext.device.fb.aip.card.UsbHidProvider;
import com.fujifilm.fb.xcp.jniusb.USBBusInfo;
import com.fujifilm.fb.xcp.jniusb.USBCore;
import com.fujifilm.fb.xcp.jniusb.USBDeviceInfo;
import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;
import com.fujifilm.fb.xcp.smartcardio.Card;
import com.fujifilm.fb.xcp.smartcardio.CardTerminal;
import com.fujifilm.fb.xcp.smartcardio.CardTerminals;
import com.fujifilm.fb.xcp.smartcardio.ClosableCardTerminal;
import com.fujifilm.fb.xcp.smartcardservice.AuthCardService;
import com.fujifilm.fb.xcp.smartcardservice.AuthInfo;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardService;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardServiceFactorySpi;
import com.fujifilm.fb.xcp.smartcardservice.UserIdAuthInfo;

import java.io.File;
import java.util.Properties;

/**
 * Does the platform's part for the USB HID card reader plug-in (001_card).
 *
 * <p>Usage: CardExample &lt;work folder&gt;. The reader is the stand-in's simulated one, set by the
 * system properties jniusb.device and jniusb.reports.
 */
public class CardExample {

  /**
   * How long each waitForCardPresent call waits; if no card arrives within this time, the read
   * loop and the program end.
   */
  private static final long CARD_WAIT_MILLIS = 5000;

  public static void main(String[] args) throws Exception {
    // args[0] is the work folder; with no argument this throws ArrayIndexOutOfBoundsException
    // before the plug-in starts.
    UsbHidCardPlugin plugin = new UsbHidCardPlugin(new PluginDescriptor(new File(args[0])));
    plugin.onStart();
    try {
      UsbHidProvider provider = new UsbHidProvider();
      USBDeviceInfo reader = findSupportedReader(provider);
      if (reader == null) {
        System.out.println("No supported card reader on the USB bus");
      } else {
        readCards(provider, reader);
      }
    } finally {
      // In finally so the plug-in is stopped even when finding or reading the reader throws.
      plugin.onStop();
    }
  }

  /** A device on the bus whose ids stand in the provider's VendorID.N and ProductID.N entries. */
  private static USBDeviceInfo findSupportedReader(Properties provider) {
    for (Object bus : USBCore.getBusses()) {
      for (Object device : ((USBBusInfo) bus).getDevices()) {
        USBDeviceInfo info = (USBDeviceInfo) device;
        // The index counts up from 0 and stops at the first missing VendorID.i, so a gap in the
        // numbering hides later entries; each VendorID.i needs a ProductID.i, or Integer.decode
        // gets null and throws; decode takes "0x" hex, so "0x1234" matches an id of 4660.
        for (int i = 0; provider.getProperty("TerminalFactory.HID.VendorID." + i) != null; i++) {
          if (Integer.decode(provider.getProperty("TerminalFactory.HID.VendorID." + i)) == info.getDescriptor().getIdVendor()
              && Integer.decode(provider.getProperty("TerminalFactory.HID.ProductID." + i)) == info.getDescriptor().getIdProduct()) {
            // The first match wins, searching buses, then devices, then entries in index order.
            return info;
          }
        }
      }
    }
    // A null result makes main report that no reader was found.
    return null;
  }

  private static void readCards(UsbHidProvider provider, USBDeviceInfo reader) throws Exception {
    // The factory class is loaded by name and built through its (Object) constructor with the
    // matched reader.
    Object factory = Class.forName(provider.getProperty("TerminalFactory.HID")).getConstructor(Object.class).newInstance(reader);
    // LoginExample.invoke uses getDeclaredMethod, so engineTerminals must be declared on the
    // factory's own class, not inherited.
    CardTerminals terminals = (CardTerminals) LoginExample.invoke(factory, "engineTerminals", new Class<?>[0]);
    // Takes the first terminal; an empty list throws IndexOutOfBoundsException.
    CardTerminal terminal = (CardTerminal) terminals.list(CardTerminals.State.ALL).get(0);
    System.out.println("Terminal: " + terminal.getName());
    UsbHidCardServiceProvider serviceProvider = new UsbHidCardServiceProvider();
    try {
      while (terminal.waitForCardPresent(CARD_WAIT_MILLIS)) {
        Card card = terminal.connect("*");
        // A null service means the provider rejected the card, and nothing more is read from it.
        if (serviceProvider.getService(card) == null) {
          System.out.println("Card not accepted: " + card);
        } else {
          printCardServices(serviceProvider.getProperty("SmartCardServiceFactory.HID"), card);
        }
        // Polls in 500 ms steps until the card is removed, so the same card is not read again on
        // the next pass.
        while (!terminal.waitForCardAbsent(500)) {
          // the card is still held
        }
      }
      // Reached only when waitForCardPresent returns false.
      System.out.println("No card within " + CARD_WAIT_MILLIS + " ms");
    } finally {
      ((ClosableCardTerminal) terminal).close();
    }
  }

  private static void printCardServices(String factoryClass, Card card) throws Exception {
    // A new service factory is built for each card, through its (Object) constructor.
    SmartCardServiceFactorySpi services = (SmartCardServiceFactorySpi) Class.forName(factoryClass)
        .getConstructor(Object.class).newInstance(card);
    for (SmartCardService service : services.getSmartCardServices()) {
      if (service instanceof AuthCardService) {
        for (AuthInfo authInfo : ((AuthCardService) service).getAuthInfos()) {
          // Every auth info is cast to UserIdAuthInfo; any other AuthInfo type throws
          // ClassCastException.
          System.out.println("Card: type=" + authInfo.getType() + ", name=" + ((UserIdAuthInfo) authInfo).getName());
        }
      }
      // Printed for every service, whether or not it is an AuthCardService.
      System.out.println("Card: unique id=" + service.getUniqueId());
    }
    // Runs after all services of the card have been printed.
    services.disconnect(true);
  }
}
