/*
 * Draws a display panel's face in the world for the panel's origin block. The panel spans a
 * rectangle of blocks. The method returns early when there is no level or the panels feature is
 * switched off. It then sets up a transform so the face is drawn in GUI pixels, 64 to a block. On
 * that face it draws an optional background, then the content for the panel's mode: a fitted
 * image, a staff, log or players face, or laid-out text lines. The two helpers emit quads in both
 * windings so they show from either side.
 */
package com.tortavik.bsp_server_utilities.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlock;
import com.tortavik.bsp_server_utilities.panel.DisplayPanelBlockEntity;
import com.tortavik.bsp_server_utilities.panel.PanelLayout;
import com.tortavik.bsp_server_utilities.panel.PanelSettings;
import com.tortavik.bsp_server_utilities.panel.PanelShape;
import com.tortavik.bsp_server_utilities.setup.Feature;
import com.tortavik.bsp_server_utilities.setup.Switches;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Draws the panel's surface.
 */
public class PanelRenderer implements BlockEntityRenderer<DisplayPanelBlockEntity> {

	/** One block is this many GUI pixels wide. */
	private static final int PX = 64;

	/**
	 * Kept from the renderer context; used to draw text mode lines, to measure their widths during
	 * layout, and to build each face canvas.
	 */
	private final Font font;

	public PanelRenderer(BlockEntityRendererProvider.Context ctx) {
		this.font = ctx.m_173586_();
	}

	@Override
	public void m_6922_(DisplayPanelBlockEntity panel, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		Level level = panel.m_58904_();
		if (level == null || Switches.off(Feature.PANELS)) return;

		Direction facing = panel.m_58900_().m_61143_(DisplayPanelBlock.FACING);
		// The rectangle is worked out from the world each frame, so the panel's size follows the
		// blocks around it.
		PanelShape.Rect rect = PanelShape.rectOf(level, panel.m_58899_(), facing);
		// Draw each panel once, from its origin block.
		if (!rect.origin().equals(panel.m_58899_())) return;

		PanelSettings s = panel.settings();
		// Panel size in GUI pixels; a 3 by 2 block panel gives 192 by 128.
		float w = rect.width() * PX;
		float h = rect.height() * PX;

		pose.m_85836_();
		// Turn about the block centre to face the wall, step out to the front face, and flip y
		// so the face is drawn in GUI coordinates, PX to a block.
		pose.m_85837_(0.5, 0.5, 0.5);
		pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
		// Moves to the face's top-left corner. The y step is height minus 0.5 from the block
		// centre, so a two-high panel steps up 1.5 and the origin block sits on the bottom row.
		pose.m_85837_(-0.5, rect.height() - 0.5, -0.5 + 0.1915);
		pose.m_85841_(1f / PX, -1f / PX, 1f / PX);

		// A background of 0 draws nothing; otherwise the quad is inset 4 pixels on every side,
		// e.g. 4 to 188 across a 192-wide face.
		if (s.background() != 0) rect(pose, buffers, 4, 4, w - 4, h - 4, s.background());

		if (s.mode() == PanelSettings.Mode.IMAGE && s.loaded().ok()) {
			ClientPanelImages.Texture tex = ClientPanelImages.texture(s.loaded().hash());
			if (tex != null) {
				// The image is fitted into the face less a 4 pixel margin, so 192 by 128 gives a
				// 184 by 120 box. The fitted offsets are relative to that box, so the margin is
				// added back.
				float in = 4;
				PanelLayout.Fitted f = PanelLayout.fit(s.image().fit(),
					tex.width(), tex.height(), w - 2 * in, h - 2 * in);
				picture(pose, buffers, tex, in + f.x(), in + f.y(), in + f.x() + f.w(), in + f.y() + f.h(), f);
			}
		}

		if (s.mode() == PanelSettings.Mode.STAFF)
			StaffFace.draw(FaceCanvas.world(pose, buffers, font), rect.width(), rect.height(), s.staff());

		if (s.mode() == PanelSettings.Mode.LOG)
			LogFace.draw(FaceCanvas.world(pose, buffers, font), rect.width(), rect.height(), s.log());

		if (s.mode() == PanelSettings.Mode.PLAYERS)
			PlayersFace.draw(FaceCanvas.world(pose, buffers, font), rect.width(), rect.height(), s.count());

		if (s.mode() == PanelSettings.Mode.TEXT) {
			for (PanelLayout.Placed p : PanelLayout.layout(s.lines(), rect.width(), rect.height(), font::m_92895_)) {
				pose.m_85836_();
				// A depth of 0.4 puts the text in front of the image at 0.2 and the background at
				// 0.
				pose.m_252880_(p.left(), p.y(), 0.4f);
				pose.m_85841_(p.scale(), p.scale(), 1f);
				// The top byte is forced to 0xFF so the text is opaque even when the stored colour
				// has no alpha bits.
				font.m_271703_(p.text(), 0, 0, 0xFF000000 | p.colour(), false,
					pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
				pose.m_85849_();
			}
		}

		pose.m_85849_();
	}

	/** A flat coloured quad, drawn full-bright. */
	private static void rect(PoseStack pose, MultiBufferSource buffers, float x0, float y0, float x1, float y1, int argb) {
		VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
		Matrix4f m = pose.m_85850_().m_252922_();
		int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		float[][] quad = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
		// Emit both windings so the quad shows from either side.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 4; i++) {
				// The second pass walks the corners 3, 2, 1, 0, giving the reverse winding.
				float[] p = quad[pass == 0 ? i : 3 - i];
				vc.m_252986_(m, p[0], p[1], 0).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
			}
		}
	}

	/**
	 * A textured quad covering the given corners, sampling the image window from {@code f}.
	 */
	private static void picture(PoseStack pose, MultiBufferSource buffers, ClientPanelImages.Texture tex,
			float x0, float y0, float x1, float y1, PanelLayout.Fitted f) {
		VertexConsumer vc = buffers.m_6299_(RenderType.m_110497_(tex.id()));
		Matrix4f m = pose.m_85850_().m_252922_();
		// Between the background at depth 0 and text at 0.4.
		float z = 0.2f;
		float[][] quad = {
			{x0, y0, f.u0(), f.v0()},
			{x0, y1, f.u0(), f.v1()},
			{x1, y1, f.u1(), f.v1()},
			{x1, y0, f.u1(), f.v0()},
		};
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < 4; i++) {
				float[] p = quad[pass == 0 ? i : 3 - i];
				// A white vertex colour leaves the texture's own colours as they are.
				vc.m_252986_(m, p[0], p[1], z).m_6122_(0xFF, 0xFF, 0xFF, 0xFF)
					.m_7421_(p[2], p[3]).m_85969_(15728880).m_5752_();
			}
		}
	}

	/** Rendered even when its own block is out of view. */
	@Override
	public boolean m_5932_(DisplayPanelBlockEntity panel) {
		return true;
	}

	@Override
	public int m_142163_() {
		return 96;
	}
}
