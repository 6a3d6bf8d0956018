package br.com.belnevio.topaz.signer;

import com.calretec.sigplus.SigPlus;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.tinylog.Logger;

/**
 * Classe para inicializar uma GUI Java no PAD de Assinatura.
 *
 */
public class SignView {
	
	private String url = "";

	private SigPlus sigObj = null;
	private JFrame window = null;

	/**
	 * Never throws: a failed bean load or an empty path ends the JVM with the matching exit code.
	 */
	public SignView(String url) {
		this.url = url;
		
		try {
			//create the new bean java object from class file
			ClassLoader cl = SigPlus.class.getClassLoader();
			sigObj = (SigPlus) java.beans.Beans.instantiate(cl, "com.calretec.sigplus.SigPlus");
		}
		catch (Exception ex)
		{
			Logger.error(ex.getMessage());
			System.exit(TopazSignerException.Code.LIBRARY_ERROR.getValue());
		}
		
		if(!this.url.isEmpty()){
			initWindow();
		}
		else {
			Logger.error("URL inválida.");
			System.exit(TopazSignerException.Code.PARAMETER_MISSING.getValue());
		}
	}

	/**
	 * Inicializa uma janela principal para assinatura através do PAD Topaz.
	 */
	private void initWindow() {
		window = new JFrame();
		window.setTitle("Assinatura Digital");
		window.setSize(800, 300);
		window.setResizable(false);
		window.getContentPane().setBackground(Color.white);

		URL logo = SignView.class.getResource("/logo.png");
		window.setIconImage((new ImageIcon(logo)).getImage());

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		window.setLayout(gbl);

		// Painel de Controle da Janela Principal
		Panel controlPanel = new Panel();

		// A gridwidth of REMAINDER makes the panel span the whole first row; zero weights give it
		// no spare space.
		setConstraints(controlPanel, gbl, gc, 0 /* gridx */, 0 /* gridy */, GridBagConstraints.REMAINDER /* gridwidth */, 1 /* gridheight */,
				0 /* weightx */, 0 /* weighty */, GridBagConstraints.EAST /* anchor */,
				GridBagConstraints.NONE /* fill */, 0 /* top */, 0 /* left */, 0 /* bottom */, 0 /* right */);
		window.add(controlPanel, gc);

		// Botão de Finalizar Assinatura do Documento
		JButton btFinalizarAssinatura = criarBotao("/ic-finalizar.png", "Finalizar");
		controlPanel.add(btFinalizarAssinatura);

		// Botão de Limpar Assinatura. Utilizado para refazer uma nova assinatura.
		JButton btLimpar = criarBotao("/ic-limpar.png", "Limpar");
		controlPanel.add(btLimpar);

		// Botão de Cancelamento do Processo de Assinatura.
		JButton btFechar = criarBotao("/ic-sair.png", "Cancelar");
		controlPanel.add(btFechar);

		try {
			// Initializes tablet and sets its model and port
			sigObj.clearTablet();
			sigObj.addSigPlusListener(new com.calretec.sigplus.SigPlusListener() {
				// handle event from tablet buttons
				@Override public void handleTabletTimerEvent(com.calretec.sigplus.SigPlusEvent0 evt) {}
				@Override public void handleNewTabletData(com.calretec.sigplus.SigPlusEvent0 evt) {}
				@Override public void handleKeyPadData(com.calretec.sigplus.SigPlusEvent0 evt) {}
			});

			// set tablet and com port
			sigObj.setTabletModel("SignatureGem4X5");
			sigObj.setTabletComPort("HID1");

			// The saved image is 800 by 400 pixels, twice the size used by the sign command.
			sigObj.setImageXSize(800);
			sigObj.setImageYSize(400);

			// initialize and acquire tablet
			sigObj.setTabletState(0);
			sigObj.setTabletState(1); // acquire the tablet
						
			// The pad spans row 1; weights of 1 with BOTH fill give it all spare space, with
			// 5-pixel margins above and below.
			setConstraints(sigObj, gbl, gc, 
					0 /* gridx */, 1 /* gridy */, GridBagConstraints.REMAINDER /* gridwidth */, 1 /* gridheight */, 1 /* weightx */, 1 /* weighty */, 
					GridBagConstraints.CENTER /* anchor */, GridBagConstraints.BOTH /* fill */, 5 /* top */, 0 /* left */, 5 /* bottom */, 0 /* right */);
			window.add(sigObj, gc);
		}
		catch (Exception ex)
		{
			Logger.error(ex.getMessage());
			System.exit(TopazSignerException.Code.SIGNING_ERROR.getValue());
		}

		// A state still 0 after requesting 1 means the tablet was not acquired, so the program
		// exits with PAD_NOT_FOUND.
		if (sigObj.getTabletState() == 0) {
			System.exit(TopazSignerException.Code.PAD_NOT_FOUND.getValue());
		}

		try {
			btFechar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fechar();
				}
			});
			
			btFinalizarAssinatura.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With no strokes the window stays open and nothing is written; otherwise the
					// PNG is written to the given path and the program exits with 0.
					if (sigObj.getNumberOfStrokes() == 0) {
						JOptionPane.showMessageDialog(window, "Assinatura não identificada. Por favor, utilize o PAD para assinar o documento.", "AVISO", JOptionPane.INFORMATION_MESSAGE);
					} else {
						try {
							BufferedImage bi = sigObj.sigImage();
							File outputfile = new File(url);
							
							outputfile.getCanonicalPath();
							ImageIO.write(bi, "png", outputfile);

							Logger.info("Assinatura concluída...");
							System.exit(0);
						} catch (IOException ex) {
							Logger.error(ex.getMessage());
							System.exit(TopazSignerException.Code.IMAGE_CREATE_ERROR.getValue());
						}
					}
				}
			});
			
			btLimpar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clearing and cycling the state releases and re-acquires the tablet so a new
					// signature can be drawn.
					sigObj.clearTablet();
					sigObj.setTabletState(0);
					sigObj.setTabletState(1);
				}
			});
			
			window.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					fechar();
				}
				
				// Reached only if the window is disposed; closing from the title bar goes through
				// fechar first.
				public void windowClosed(WindowEvent we) {
					System.exit(TopazSignerException.Code.CANCELED.getValue());
				}
			});

			window.setVisible(true);
			window.setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			Logger.error(ex.getMessage());
			System.exit(TopazSignerException.Code.SIGNING_ERROR.getValue());
		}
	}

	private void setConstraints(Component comp, GridBagLayout gbl, GridBagConstraints gc, int gridx, int gridy,
			int gridwidth, int gridheight, int weightx, int weighty, int anchor, int fill, int top, int left, int bottom,
			int right) {
		gc.gridx = gridx;
		gc.gridy = gridy;
		gc.gridwidth = gridwidth;
		gc.gridheight = gridheight;
		gc.weightx = weightx;
		gc.weighty = weighty;
		gc.anchor = anchor;
		gc.fill = fill;
		gc.insets = new Insets(top, left, bottom, right);
		gbl.setConstraints(comp, gc);
	}

	/**
	 * Icon paths are classpath-absolute; the button shows only its icon, without border or
	 * background, and the tooltip names it.
	 */
	private JButton criarBotao(String icone, String tooltip) {
		URL urlIcone = SignView.class.getResource(icone);
		JButton botao = new JButton(new ImageIcon(urlIcone));
		botao.setOpaque(false);
		botao.setContentAreaFilled(false);
		botao.setBorderPainted(false);
		botao.setBorder(null);
		botao.setToolTipText(tooltip);

		return botao;
	}

	private void fechar() {
		int input = JOptionPane.showConfirmDialog(window, "Deseja sair e cancelar a assinatura atual?", "AVISO",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// On YES the tablet is released before exiting with CANCELED. On NO, the close operation
		// becomes DO_NOTHING_ON_CLOSE, which JFrame applies after the listeners run, so the window
		// stays open instead of being hidden.
		if (input == JOptionPane.YES_OPTION) {
			sigObj.setTabletState(0); // release tablet
			System.exit(TopazSignerException.Code.CANCELED.getValue());
		} else {
			window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		}
	}
}
