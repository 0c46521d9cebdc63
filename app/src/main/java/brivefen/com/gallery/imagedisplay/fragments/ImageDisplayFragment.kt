/*
 * Declares an empty Fragment subclass with no members of its own.
 */
package brivefen.com.gallery.imagedisplay.fragments

import androidx.fragment.app.Fragment

class ImageDisplayFragment : Fragment()
